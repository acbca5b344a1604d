package common.app;

import android.app.Application;

/** The application base that JHubApp extends. */
public class BaseApplication extends Application {
}
