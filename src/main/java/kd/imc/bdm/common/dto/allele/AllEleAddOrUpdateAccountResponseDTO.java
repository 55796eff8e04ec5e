/*
 * Keeps the batch number returned when an account add or update is submitted; batchNo stays null
 * until set.
 */
package kd.imc.bdm.common.dto.allele;

/**
 * @Description 新增或修改电子税局账号的提交结果，按批次号查询处理结果
 */
public class AllEleAddOrUpdateAccountResponseDTO {

    private String batchNo;

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }
}
