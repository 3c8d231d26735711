package cloud.ixmerio.sdk.common

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import cloud.ixmerio.sdk.common.utils.IxmeRioDataSaver

/**
 * Subclasses get IxmeRioDataSaver restored and saved with every activity state change; overrides
 * must call super to keep that.
 */
abstract class IxmeRioBaseActivity : AppCompatActivity() {
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs after super.onCreate, so the platform has already restored its own state before the
        // saver reads the bundle.
        IxmeRioDataSaver.onCreate(savedInstanceState)
    }
    public override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        IxmeRioDataSaver.onRestoreInstanceState(savedInstanceState)
    }

    public override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        IxmeRioDataSaver.onSaveInstanceState(outState)
    }
}
