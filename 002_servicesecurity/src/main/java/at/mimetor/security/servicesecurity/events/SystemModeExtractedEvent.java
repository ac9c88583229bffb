/*
 * Publishes the extracted system mode on SecurityEventBus; fire() is the only way to create the
 * event.
 */
package at.mimetor.security.servicesecurity.events;

import java.util.Objects;

public class SystemModeExtractedEvent {

    public final String systemMode;

    private SystemModeExtractedEvent(String systemMode) {
        // A null mode throws NullPointerException inside fire(), so nothing reaches the bus.
        this.systemMode = Objects.requireNonNull(systemMode, "systemMode");
    }

    public static void fire(String systemMode) {
        SecurityEventBus.INSTANCE.publishEvent(new SystemModeExtractedEvent(systemMode));
    }

    @Override
    public String toString() {
        return "SystemModeExtractedEvent [mode=" + systemMode + "]";
    }
}
