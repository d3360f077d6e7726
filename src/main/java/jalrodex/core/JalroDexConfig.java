/*
 * Holds a process-wide user id in one lazily created instance; getInstance uses double-checked
 * locking on the volatile field so only one instance is ever published.
 */
package jalrodex.core;

public class JalroDexConfig {
    public static volatile JalroDexConfig instance;

    public String userId;

    public static JalroDexConfig getInstance() {
        if (instance == null) {
            synchronized (JalroDexConfig.class) {
                if (instance == null) {
                    instance = new JalroDexConfig();
                }
            }
        }
        return instance;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
