package contract;

/** The parts of the reader's ideas (notes on the text) screen. */
public interface IdeaContract {

    /** The presenter that loads and changes the ideas of the open book. */
    interface IdeaPresenter {
    }
}
