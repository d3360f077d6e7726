package core.app;

import android.app.Application;

/**
 * The app's Application base; App builds its start-up on it.
 */
public class BaseApplication extends Application {
}
