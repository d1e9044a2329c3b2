package app.content;

public final class Movie extends Media {
    public Movie() {
        // This sets the type2 value that Media.toString passes to Texts.mediaTypeName.
        this.type2 = 2;
    }
}
