package app.holder;

/**
 * A value shared between threads: each read sees the last value written.
 */
public class VolatileBox<T> {
  private volatile T value;

  public VolatileBox(T value) {
    this.value = value;
  }

  public T getValue() {
    return value;
  }

  public void setValue(T value) {
    this.value = value;
  }
}
