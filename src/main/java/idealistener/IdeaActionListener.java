package idealistener;

/** Receives the actions taken on an idea list's rows. */
public interface IdeaActionListener {
}
