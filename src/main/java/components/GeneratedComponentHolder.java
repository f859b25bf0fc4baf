/*
 * Implemented by App; ComponentManager checks for it and expects an AppComponent back.
 */
package components;

public interface GeneratedComponentHolder {
    Object generatedComponent();
}
