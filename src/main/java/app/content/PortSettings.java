/*
 * Holds a parameter list with an HTTP status and an error code. The no-argument constructor sets
 * both codes to -1, and the other constructor fixes them at 401 and 100551.
 */
package app.content;

import java.util.ArrayList;

public final class PortSettings {

    public ArrayList parameters;
    public int httpCode;
    public int errorCode;

    public PortSettings(){
        this.httpCode = -1;
        this.errorCode = -1;
    }

    // the argument is not used
    public PortSettings(int code){
        this.httpCode = 401;
        this.errorCode = 100551;
    }

}
