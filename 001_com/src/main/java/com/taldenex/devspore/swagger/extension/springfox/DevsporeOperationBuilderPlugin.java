/*
 * Adds code-generation vendor extensions to every Swagger 2 operation. When the return type, after
 * alternate-type substitution, is generic, it publishes x-returnType, x-return-generic-class and
 * x-imports. The handler method's annotations, found through private Springfox fields read by
 * reflection, yield x-method-annotations and x-imports. Both lists are merged so the two x-imports
 * lists become one union. The operation name also becomes the codegen method name stem.
 * DevsporeServiceModelToSwagger2Mapper later consumes and removes x-return-generic-class.
 */
package com.taldenex.devspore.swagger.extension.springfox;

import com.fasterxml.classmate.ResolvedType;
import com.taldenex.devspore.swagger.extension.Annotation;
import com.taldenex.devspore.swagger.extension.MethodAnnotationHandler;
import com.taldenex.devspore.swagger.extension.ModelImportHandler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.springframework.util.CollectionUtils;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;

import springfox.documentation.RequestHandler;
import springfox.documentation.service.ListVendorExtension;
import springfox.documentation.service.StringVendorExtension;
import springfox.documentation.service.VendorExtension;
import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spi.service.OperationBuilderPlugin;
import springfox.documentation.spi.service.contexts.OperationContext;
import springfox.documentation.spi.service.contexts.RequestMappingContext;

public class DevsporeOperationBuilderPlugin implements OperationBuilderPlugin {

    /**
     * Supplies the handler method's annotations for x-method-annotations.
     */
    private MethodAnnotationHandler methodAnnotationHandler;

    /**
     * Supplies import entries for return classes loaded from the file system.
     */
    private ModelImportHandler modelImportHandler;

    @Override public void apply(OperationContext context) {
        // Return-type extensions form the base list, and annotation extensions are merged on top
        // of them.
        List<VendorExtension> genericExtensions = getGenericExtensions(context.alternateFor(context.getReturnType()));
        List<VendorExtension> methodExtensions = getMethodAnnoExtensions(getAnnotations(context));
        context.operationBuilder().extensions(mergeVendorExtensions(genericExtensions, methodExtensions));
        context.operationBuilder().codegenMethodNameStem(context.getName());
    }

    public List<VendorExtension> getGenericExtensions(ResolvedType resolvedType) {
        List<VendorExtension> extensions = new ArrayList<>();
        if (!DevsporeModelBuilderPlugin.isGenericType(resolvedType)) {
            return extensions;
        }
        Set<String> imports = new HashSet<>();
        // The erased return class itself is always recorded as an import, even if none of its
        // arguments need one.
        imports.add(getImport(resolvedType));
        // Rendering the name also adds the imports needed by its type arguments to the same set.
        String returnType = getGenericReturnName(resolvedType, imports);
        extensions.add(new StringVendorExtension("x-returnType", returnType));
        extensions.add(new StringVendorExtension("x-return-generic-class", resolvedType.getErasedType().getSimpleName()));
        if (!imports.isEmpty()) {
            extensions.add(new ListVendorExtension<>("x-imports", Arrays.asList(imports.toArray())));
        }
        return extensions;
    }

    @Override public boolean supports(DocumentationType documentationType) {
        return documentationType.equals(DocumentationType.SWAGGER_2);
    }

    /**
     * Recursively renders a resolved type as a source-style name. Non-generic types give their
     * simple class name. Generic ones append their rendered parameters in angle brackets, so
     * Result<List<User>> becomes "Result<List<User>>". Parameters needing an import are added to
     * the set along the way.
     */
    public String getGenericReturnName(ResolvedType type, Set<String> imports) {
        String genericName = type.getErasedType().getSimpleName();
        if (!DevsporeModelBuilderPlugin.isGenericType(type)) {
            return genericName;
        }
        StringBuilder stringBuilder = new StringBuilder(genericName);
        List<ResolvedType> typeParameters = type.getTypeParameters();
        List<String> argNames = new ArrayList<>();
        for (ResolvedType typeParameter : typeParameters) {
            // Parameters whose type name marks them as directly in java.lang add no import.
            if (needImport(typeParameter.getTypeName())) {
                imports.add(getImport(typeParameter));
            }
            String argName = getGenericReturnName(typeParameter, imports);
            argNames.add(argName);
        }
        for (int i = 0; i < argNames.size(); i++) {
            if (i == 0) {
                stringBuilder.append("<");
            }
            stringBuilder.append(argNames.get(i));
            if (i == argNames.size() - 1) {
                stringBuilder.append(">");
            } else {
                stringBuilder.append(", ");
            }
        }
        return stringBuilder.toString();
    }

    // types directly in java.lang (e.g. java.lang.String) need no import
    public static boolean needImport(String typeName) {
        return !typeName.startsWith("java.lang") || typeName.split("\\.").length != 3;
    }

    /**
     * Null or empty input gives no extensions. Otherwise it returns annotation names in their
     * original order and the union of their imports. The x-imports list is added even when it is
     * empty.
     */
    public List<VendorExtension> getMethodAnnoExtensions(List<Annotation> annotations) {
        List<VendorExtension> extensions = new ArrayList<>();
        if (CollectionUtils.isEmpty(annotations)) {
            return extensions;
        }
        ListVendorExtension<String> vendorExtension = new ListVendorExtension<>("x-method-annotations",
            annotations.stream().map(Annotation::getName).collect(Collectors.toList()));
        extensions.add(vendorExtension);
        Set<String> imports = new HashSet<>();
        for (Annotation annotation : annotations) {
            if (!CollectionUtils.isEmpty(annotation.getImports())) {
                imports.addAll(annotation.getImports());
            }
        }
        ListVendorExtension<String> importsExtension = new ListVendorExtension<>("x-imports", new ArrayList<>(imports));
        extensions.add(importsExtension);
        return extensions;
    }

    /**
     * The cast requires a Spring MVC request mapping; a handler registered with another mapping
     * type would throw a ClassCastException.
     */
    public List<Annotation> getAnnotations(OperationContext context) {
        RequestHandler handler = getRequestHandler(context);
        return methodAnnotationHandler.getAnnotations(handler.getHandlerMethod(),
            (RequestMappingInfo) handler.getRequestMapping().getOriginalInfo());
    }

    /**
     * Names from the first list are entered first. A later entry with a matching name either
     * unions both lists, with duplicates dropped and order lost, or replaces the earlier one. For
     * example, ["a.B;"] merged with ["c.D;", "a.B;"] yields one x-imports holding two entries. The
     * result follows HashMap order, not input order, and a matching later entry is assumed to be a
     * list too.
     */
    public List<VendorExtension> mergeVendorExtensions(@NonNull List<VendorExtension> extensions,
        @NonNull List<VendorExtension> additionalExtensions) {
        Map<String, VendorExtension> map = new HashMap<>();
        extensions.forEach(vendorExtension -> {
            map.put(vendorExtension.getName(), vendorExtension);
        });
        // list extensions with the same name are merged, others are replaced
        additionalExtensions.forEach(vendorExtension -> {
            if (map.containsKey(vendorExtension.getName())
                && map.get(vendorExtension.getName()) instanceof ListVendorExtension) {
                Set<String> values = new HashSet<>(
                    ((List<String>) ((ListVendorExtension) map.get(vendorExtension.getName())).getValue()));
                values.addAll(((List<String>) ((ListVendorExtension) vendorExtension).getValue()));
                map.put(vendorExtension.getName(),
                    new ListVendorExtension<>(vendorExtension.getName(), new ArrayList<>(values)));
            } else {
                map.put(vendorExtension.getName(), vendorExtension);
            }
        });
        return new ArrayList<>(map.values());
    }

    // the request handler is not exposed by OperationContext, so it is read via reflection
    public RequestHandler getRequestHandler(@NonNull OperationContext context) {
        // Depends on Springfox keeping private fields named requestContext and handler; if either
        // is missing, findField returns null and the access fails.
        Field field = ReflectionUtils.findField(OperationContext.class, "requestContext");
        ReflectionUtils.makeAccessible(field);
        RequestMappingContext requestContext = (RequestMappingContext) ReflectionUtils.getField(field, context);
        field = ReflectionUtils.findField(RequestMappingContext.class, "handler");
        ReflectionUtils.makeAccessible(field);
        return (RequestHandler) ReflectionUtils.getField(field, requestContext);
    }

    /**
     * Classes from jars give their fully qualified erased name plus ";". Project classes defer to
     * modelImportHandler for their import entry.
     */
    public String getImport(ResolvedType type) {
        if (!DevsporeModelBuilderPlugin.isProjectClass(type.getErasedType())) {
            return type.getErasedType().getTypeName() + ";";
        }
        return modelImportHandler.getModelClassImport(type.getErasedType());
    }

    public DevsporeOperationBuilderPlugin(MethodAnnotationHandler methodAnnotationHandler,
        ModelImportHandler modelImportHandler) {
        this.methodAnnotationHandler = methodAnnotationHandler;
        this.modelImportHandler = modelImportHandler;
    }
}
