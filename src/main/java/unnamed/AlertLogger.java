/*
 * Shows each log entry as an alert: level 3 as a warning, levels 4 and 5 as errors, other levels
 * as info; only level 5 passes true last.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;

public final class AlertLogger extends LogListener {
    protected final void write(int level, String message,
        Throwable throwable) {
        AlertType type = AlertType.INFO;
        switch (level) {
        case 3:
            type = AlertType.WARNING;
            break;
        case 4:
            type = AlertType.ERROR;
            break;
        case 5:
            type = AlertType.ERROR;
            break;
        }
        App.showAlert(message, type, level == 5);
    }
}
