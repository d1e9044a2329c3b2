package app.content;

import java.util.ArrayList;

public final class PortSettings {

    public ArrayList entries;
    public int primaryValue;
    public int secondaryValue;

    /**
     * The no-argument form sets both values to -1, unlike the fixed pair set by the int form.
     */
    public PortSettings(){
        this.primaryValue = -1;
        this.secondaryValue = -1;
    }

    // the argument is not used
    public PortSettings(int code){
        this.primaryValue = 401;
        this.secondaryValue = 100551;
    }

}
