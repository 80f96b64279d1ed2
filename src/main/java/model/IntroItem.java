package model;

/**
 * One intro slide: an image, a title and a text.
 */
public class IntroItem {
    public final int image;
    public final String title;
    public final String description;

    public IntroItem(int image, String title, String description) {
        this.image = image;
        this.title = title;
        this.description = description;
    }
}
