/*
 * Chooses how Swagger 2 models are produced from API listings: with useModelV3 set, the work goes
 * to a DevsporeModelSpecificationMapperImpl created once per instance; otherwise the inherited
 * CompatibilityModelMapper logic runs.
 */
package springfox.documentation.swagger2.mappers;

import com.taldenex.devspore.swagger.extension.springfox.DevsporeModelSpecificationMapperImpl;

import io.swagger.models.Model;

import java.util.List;
import java.util.Map;

import springfox.documentation.service.ApiListing;

/**
 * 根据配置选择使用openapi 3 模型映射或默认模型映射的CompatibilityModelMapper
 */
public class DevsporeCompatibilityModelMapper extends CompatibilityModelMapper {

    private final boolean useModelV3;

    private final ModelSpecificationMapper modelSpecificationMapper;

    public DevsporeCompatibilityModelMapper(boolean useModelV3) {
        this.useModelV3 = useModelV3;
        this.modelSpecificationMapper = new DevsporeModelSpecificationMapperImpl();
    }

    @Override
    public Map<String, Model> modelsFromApiListings(
            Map<String, List<ApiListing>> apiListings) {
        // The flag is read on each call but cannot change after construction, so one instance
        // always takes the same branch.
        if (useModelV3) {
            return modelSpecificationMapper.modelsFromApiListings(apiListings);
        }
        return super.modelsFromApiListings(apiListings);
    }
}
