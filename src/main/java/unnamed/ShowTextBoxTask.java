package unnamed;

/**
 * Task that shows the text box of its text input.
 */
final class ShowTextBoxTask implements RunnableTask {
    /**
     * Fixed at construction; every run shows the text box of this same input.
     */
    private final TextInput owner;

    ShowTextBoxTask(TextInput owner) {
        this.owner = owner;
    }

    /**
     * Shows the text box of the TextInput given at construction.
     */
    public final void run() {
        TextInput.showTextBox(this.owner);
    }
}
