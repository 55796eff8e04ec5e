/*
 * Common envelope for every invoice service reply, with data typed by the class passed to
 * AwsFpyService.call. getAccessToken and setDefault throw the description when success is false.
 * eleLogin builds a failed one itself, with data null, when no token can be obtained.
 */
package kd.imc.bdm.common.dto.allele;

/**
 * @Description 发票服务接口返回
 */
public class AllEleResponseDTO<T> {

    private Boolean success;
    private String description;
    private T data;

    public AllEleResponseDTO() {
    }

    public AllEleResponseDTO(Boolean success, String description, T data) {
        this.success = success;
        this.description = description;
        this.data = data;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
