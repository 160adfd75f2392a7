package base.app;

/**
 * The app's base Application class.
 */
public class BaseApplication extends android.app.Application {
}
