/*
 * Word and optional second clue text for an arrow-word clue cell, plus a direction bitmask that
 * ArrowWordGrid tests and toString labels (1 R, 2 RD, 4 D, 8 DR, 16 LD, 32 UR).
 */
package app.grid;

public class WordClue {
    private byte flags;
    private String clue;
    private String word;


    public WordClue(String word, String clue, byte flags) {
        this.word = word;
        // An empty clue becomes null, so getPartCount reports 2 only for real text.
        if (clue != null && clue.length() == 0) {
            clue = null;
        }
        this.clue = clue;
        this.flags = flags;
    }

    public final byte getFlags() {
        return this.flags;
    }

    public final String getWord() {
        return cleanText(this.word);
    }

    public final String getClue() {
        return cleanText(this.clue);
    }

    public final int getPartCount() {
        return this.clue == null ? 1 : 2;
    }

    public final String[] getWordParts() {
        return splitText(this.word);
    }

    public final String[] getClueParts() {
        return splitText(this.clue);
    }

    /**
     * The raw getters return the text without cleanText applied.
     */
    public final String getRawWord() {
        return this.word;
    }

    public final String getRawClue() {
        return this.clue;
    }

    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(getWord());
        // The second part is printed only when present, after a '|'; the flag tags then follow in
        // a fixed order.
        if (this.clue != null) {
            stringBuilder.append('|');
            stringBuilder.append(getClue());
        }
        stringBuilder.append(' ');
        if ((this.flags & 16) != 0) {
            stringBuilder.append("<LD>");
        }
        if ((this.flags & 1) != 0) {
            stringBuilder.append("<R>");
        }
        if ((this.flags & 2) != 0) {
            stringBuilder.append("<RD>");
        }
        if ((this.flags & 4) != 0) {
            stringBuilder.append("<D>");
        }
        if ((this.flags & 8) != 0) {
            stringBuilder.append("<DR>");
        }
        if ((this.flags & 32) != 0) {
            stringBuilder.append("<UR>");
        }
        return stringBuilder.toString();
    }

    /**
     * Drops every '*' and turns '/' into a space: AB*C/D gives ABC D.
     */
    public static String cleanText(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("*", "").replace('/', ' ');
    }

    public final boolean hasFlag(byte mask) {
        return (this.flags & mask) != 0;
    }

    /**
     * Turns '*' into '-/' and then splits on '/': AB*C/D gives AB-, C and D.
     */
    public static String[] splitText(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("*", "-/").split("/");
    }
}
