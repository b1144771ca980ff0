package dj;

/**
 * Adapter of a drag-sortable book grid: it is told which position is being dragged, so that the
 * cell there can be drawn as the empty slot.
 */
public interface DragAdapter {
    /** Position of the dragged item; a negative value means no item is dragged. */
    void setDragPosition(int position);
}
