/*
 * Empty base for activities; adds nothing to AppCompatActivity.
 */
package base;

import androidx.appcompat.app.AppCompatActivity;

public abstract class BaseActivity extends AppCompatActivity {
}
