/*
 * A piece of text the game draws with a SpriteFont: the texts of the text table, the HUD numbers
 * and the name being typed. append changes the label itself and returns it, substring makes a new
 * one, and length always holds the current number of characters.
 */
package unnamed;

public final class TextLabel {
    private final StringBuffer text;
    public int length;

    public TextLabel(final String text) {
        this.text = new StringBuffer(text);
        this.length = this.text.length();
    }

    public final TextLabel append(final String s) {
        this.text.append(s);
        this.length = this.text.length();
        return this;
    }

    public final TextLabel substring(final int start, final int end) {
        return new TextLabel(this.text.toString().substring(start, end));
    }

    public final String toString() {
        return this.text.toString();
    }
}
