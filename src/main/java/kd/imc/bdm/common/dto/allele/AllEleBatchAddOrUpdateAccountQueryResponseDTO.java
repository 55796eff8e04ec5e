/*
 * Status and description of a batch account lookup. status is a String, so "0" and "-1" must be
 * compared as text, not as numbers.
 */
package kd.imc.bdm.common.dto.allele;

/**
 * @Description 新增或修改电子税局账号的处理结果：0处理中，-1失败，其他成功
 */
public class AllEleBatchAddOrUpdateAccountQueryResponseDTO {

    private String status;
    private String description;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
