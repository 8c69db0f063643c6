/*
 * Queues messages from any thread and, on each JavaFX animation frame once start() is called,
 * drains them into the TextArea with one append.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.util.ui;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

import javafx.animation.AnimationTimer;
import javafx.scene.control.TextArea;

public class TextAreaMessageConsumer extends AnimationTimer {

    /**
     * A thread-safe queue lets callers on other threads add messages while handle drains it on the
     * FX thread.
     */
    private final BlockingQueue<String> messageQueue = new LinkedBlockingDeque<>();
    private final TextArea textArea;

    public TextAreaMessageConsumer(TextArea textArea) {
        this.textArea = textArea;
    }

    public void addMessage(String message) {
        messageQueue.add(message);
    }

    @Override
    public void handle(long now) {
        StringBuilder newMessages = new StringBuilder();

        String message;
        // poll returns null once the queue is empty, so draining never blocks the frame.
        while ((message = messageQueue.poll()) != null)
            newMessages.append(message);

        // Even an empty batch is appended.
        textArea.appendText(newMessages.toString());
    }
}
