/*
 * Gson model that adds an integer read from the JSON key status.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

public class StatusResponse extends HttpEnvelope {
    @SerializedName("status")
    private int status;
    public final int getStatus() {
        return this.status;
    }
}
