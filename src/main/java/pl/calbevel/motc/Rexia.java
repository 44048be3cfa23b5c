/*
 * Application object holding a flag recording whether an update check was done; it starts false
 * and can only be set to true.
 */
package pl.calbevel.motc;

import android.app.Application;

import java.util.HashMap;

public class Rexia extends Application {
    private HashMap<Integer, String> clients;
    private Boolean checkedForUpdate = false;

    public Boolean getCheckedForUpdate() {
        return checkedForUpdate;
    }

    public void setCheckedForUpdate() {
        this.checkedForUpdate = true;
    }
}
