/*
 * Holds one shared instance per grid type and resolves a stored type code to it, with code n
 * mapping to array entry n - 1.
 */
package fr.torralio.android.crosswords.gridtype;

public final class GridTypes {

    private static final GridType[] types = new GridType[]{
            new PlainGridType(),
            new CluedGridType(),
            new DraftGridType(),
            new PlainBackupGridType()
    };

    static{
        // Compares each checked entry's type code with its index plus one, throwing AssertionError
        // at class load on a mismatch.
        for (byte i = 1; i < types.length - 1; i++) {
            if (types[i - 1].getTypeCode() != i)
                throw new AssertionError();
        }
    }

    public static GridType getByCode(final byte typeCode) {
        // Valid codes run from 1 to the table length (4 here); code 3, for example, returns the
        // DraftGridType at index 2.
        if (typeCode < 1 || typeCode > types.length) {
            throw new IllegalArgumentException("Unsupported grid type (GAH" + typeCode + ")");
        }
        final GridType type = types[typeCode - 1];
        // Every call for a given code returns the same instance, after running its prepare hook.
        type.prepare();
        return type;
    }
}
