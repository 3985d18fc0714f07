/*
 * Registers the Spring beans that extend springfox's Swagger 2 generation: plugins for models,
 * operations and tags, primary replacements for two springfox mappers, fallback handlers used only
 * when the application supplies none, and two bean post-processors that wrap springfox beans. The
 * whole set loads unless devspore.swagger-extension.springfox.enable is set to something other
 * than "true"; a missing property counts as enabled. SwaggerProperties is bound once from the
 * devspore.swagger-extension prefix and shared by the model import handler and the POM coordinate
 * processor.
 */
package com.taldenex.devspore.swagger.extension.springfox;

import com.taldenex.devspore.swagger.extension.DefaultModelImportHandler;
import com.taldenex.devspore.swagger.extension.MethodAnnotationHandler;
import com.taldenex.devspore.swagger.extension.ModelImportHandler;
import com.taldenex.devspore.swagger.extension.SwaggerProperties;

import java.util.ArrayList;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Primary;

import springfox.documentation.spi.service.DocumentationPlugin;
import springfox.documentation.spring.web.readers.operation.ApiOperationReader;
import springfox.documentation.swagger.web.SwaggerApiListingReader;
import springfox.documentation.swagger2.mappers.DevsporeCompatibilityModelMapper;
import springfox.documentation.swagger2.mappers.ServiceModelToSwagger2Mapper;

@ConditionalOnProperty(
        value = "devspore.swagger-extension.springfox.enable",
        havingValue = "true",
        matchIfMissing = true)
@Import(SwaggerApiListingReader.class)
public class DevsporeSwaggerConfiguration {

    /**
     * 是否使用openapi 3 规范文档
     */
    @Value("${springfox.documentation.swagger.v2.use-model-v3:true}")
    private boolean useModelV3;

    @Bean
    public DevsporeModelBuilderPlugin devsporeModelBuilderPlugin() {
        return new DevsporeModelBuilderPlugin();
    }

    @Bean
    public DevsporeOperationBuilderPlugin devsporeOperationBuilderPlugin(MethodAnnotationHandler methodAnnotationHandler,
            ModelImportHandler modelImportHandler) {
        return new DevsporeOperationBuilderPlugin(methodAnnotationHandler, modelImportHandler);
    }

    /**
     * 注入DevsporeCompatibilityModelMapper，替换swagger默认的ModelMapper
     */
    @Bean
    @Primary
    public DevsporeCompatibilityModelMapper devsporeCompatibilityModelMapper() {
        // The flag is captured once at construction, and the mapper reads that copy on every call.
        return new DevsporeCompatibilityModelMapper(useModelV3);
    }

    /**
     * 默认返回空列表，如需自定义请注入实现{@link MethodAnnotationHandler}的bean
     */
    @Bean
    @ConditionalOnMissingBean(MethodAnnotationHandler.class)
    public MethodAnnotationHandler methodAnnotationHandler() {
        // Each call returns a fresh mutable list, so a caller that adds to it does not affect
        // later calls.
        return (handlerMethod, requestMappingInfo) -> new ArrayList<>();
    }

    /**
     * 注入拓展配置属性
     */
    @Bean
    @ConfigurationProperties(prefix = "devspore.swagger-extension")
    public SwaggerProperties swaggerProperties() {
        return new SwaggerProperties();
    }

    /**
     * 增加x-api-group解析
     */
    @Bean
    public DevsporeTagPlugin devsporeTagPlugin(SwaggerApiListingReader swaggerApiListingReader) {
        return new DevsporeTagPlugin(swaggerApiListingReader);
    }

    /**
     * 替换默认的ServiceModelToSwagger2Mapper
     */
    @Bean
    @Primary
    public ServiceModelToSwagger2Mapper serviceModelToSwagger2Mapper() {
        return new DevsporeServiceModelToSwagger2Mapper();
    }

    /**
     * 默认的模型导入处理器
     */
    @Bean
    @ConditionalOnMissingBean(ModelImportHandler.class)
    public ModelImportHandler modelImportHandler(SwaggerProperties swaggerProperties) {
        return new DefaultModelImportHandler(swaggerProperties);
    }

    /**
     * 根据配置项增加方法名查重
     */
    @Bean
    @ConditionalOnProperty(value = "devspore.swagger-extension.distinct-method", havingValue = "true")
    public DistinctMethodProcessor distinctMethodProcessor() {
        return new DistinctMethodProcessor();
    }

    /**
     * 为DocumentationPlugin添加附加的pom gav信息
     */
    @Bean
    public AdditionPomGavProcessor additionPomGavProcessor(SwaggerProperties swaggerProperties) {
        return new AdditionPomGavProcessor(swaggerProperties);
    }

    /**
     * 增加方法名查重Processor
     */
    public static class DistinctMethodProcessor implements BeanPostProcessor {

        /**
         * The returned object replaces the bean in the context, so every consumer of
         * ApiOperationReader receives the DevsporeApiOperationReader wrapper, while other beans
         * pass through unchanged.
         */
        @Override
        public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
            if (bean instanceof ApiOperationReader) {
                return new DevsporeApiOperationReader((ApiOperationReader) bean);
            }
            return bean;
        }
    }

    /**
     * 为DocumentationPlugin添加附加的pom gav信息
     */
    public static class AdditionPomGavProcessor implements BeanPostProcessor {

        /**
         * The same SwaggerProperties bean the rest of the configuration uses; it is read only when
         * a DocumentationPlugin is wrapped.
         */
        private final SwaggerProperties swaggerProperties;

        public AdditionPomGavProcessor(SwaggerProperties swaggerProperties) {
            this.swaggerProperties = swaggerProperties;
        }

        @Override
        public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
            if (bean instanceof DocumentationPlugin) {
                // getAdditionalPomGav() is read at wrap time for each DocumentationPlugin bean,
                // and the wrapper takes the place of the original bean in the context.
                return new DevsporeDocumentationPlugin((DocumentationPlugin) bean, swaggerProperties.getAdditionalPomGav());

            }
            return bean;
        }
    }
}
