/*
 * After the base Swagger 2 mapping turns model specifications into models, copies every vendor
 * extension found in each specification's facets into the matching model's vendor extensions. This
 * is how facet extensions, such as those added by DevsporeModelBuilderPlugin, reach the generated
 * models.
 */
package com.taldenex.devspore.swagger.extension.springfox;

import io.swagger.models.Model;

import java.util.Map;

import springfox.documentation.schema.ModelSpecification;
import springfox.documentation.service.ModelNamesRegistry;
import springfox.documentation.swagger2.mappers.ModelSpecificationMapperImpl;

public class DevsporeModelSpecificationMapperImpl extends ModelSpecificationMapperImpl {
    @Override
    protected Map<String, Model> mapModels(Map<String, ModelSpecification> specifications,
        ModelNamesRegistry modelNamesRegistry) {
        Map<String, Model> modelMap = super.mapModels(specifications, modelNamesRegistry);
        // A null base result is passed through without changes.
        if (modelMap == null) {
            return null;
        }

        for (Map.Entry<String, ModelSpecification> entry : specifications.entrySet()) {
            Model model = modelMap.get(entry.getKey());
            // Models that are absent or have no extension map are skipped rather than given a new
            // map.
            if (model == null || model.getVendorExtensions() == null) {
                continue;
            }
            Map<String, Object> extensions = model.getVendorExtensions();
            entry.getValue().getFacets().ifPresent(modelFacets -> {
                modelFacets.getExtensions().forEach(vendorExtension -> {
                    // An extension with the same name already on the model is overwritten by the
                    // facet's value.
                    extensions.put(vendorExtension.getName(), vendorExtension.getValue());
                });
            });
        }
        return modelMap;
    }
}
