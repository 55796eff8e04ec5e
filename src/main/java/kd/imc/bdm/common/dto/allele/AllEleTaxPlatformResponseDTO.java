/*
 * Pairs a login result with the parameters used to open the tax platform page. Both references are
 * final and set only by the constructor.
 */
package kd.imc.bdm.common.dto.allele;

import java.io.Serializable;
import java.util.Map;

/**
 * @Description 税务平台登录页返回：登录结果和打开页面的参数
 */
public class AllEleTaxPlatformResponseDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private final AllEleLoginResponseDTO response;
    private final Map<String, Object> customParams;

    public AllEleTaxPlatformResponseDTO(AllEleLoginResponseDTO response, Map<String, Object> customParams) {
        // The map is kept as given, so later changes by the caller show through getCustomParams.
        this.response = response;
        this.customParams = customParams;
    }

    public AllEleLoginResponseDTO getResponse() {
        return response;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }
}
