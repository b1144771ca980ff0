package app.adapter;

/** The screen that owns an idea list; handed to each of its view holders. */
public interface IdeaViewCallback {
}
