package unnamed;

/**
 * UI event handler run for a component's event.
 */
interface Handler {
    /**
     * source is the component the event came from; arg depends on the event, for example an
     * Integer percent.
     */
    void handle(UiComponent source, Object arg);
}
