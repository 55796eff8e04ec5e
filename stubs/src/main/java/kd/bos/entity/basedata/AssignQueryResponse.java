// Stand-in for the platform's result of a base-data assignment query.
package kd.bos.entity.basedata;

import java.util.List;
import java.util.Map;

public class AssignQueryResponse {

    private final boolean success;
    private final String errorMsg;
    private final Map<Long, List<Long>> data;

    public AssignQueryResponse(boolean success, String errorMsg, Map<Long, List<Long>> data) {
        this.success = success;
        this.errorMsg = errorMsg;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public Map<Long, List<Long>> getData() {
        return data;
    }
}
