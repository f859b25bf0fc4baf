/*
 * Injection target; ComponentManager supplies it as a lambda that copies the ads manager.
 */
package di;

import ui.activity.MainActivity;

public interface ActivityComponent {
    void inject(MainActivity activity);
}
