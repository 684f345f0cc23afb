// Stand-in for the app's AppCompatActivity subclass that the base activity extends.
package androidx.appcompat.app;

/**
 * Activity base class; adds nothing to AppCompatActivity.
 */
public class c_2 extends AppCompatActivity {
}
