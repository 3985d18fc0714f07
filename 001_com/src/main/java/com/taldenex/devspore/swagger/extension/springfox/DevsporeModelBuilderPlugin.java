/*
 * Adds code-generation hints to Swagger 2 models whose type is generic. apply collects the class's
 * own fields typed by a type variable or a parameterized type and notes the raw type of each
 * parameterized one as an import. Each such field's property then gets an x-type naming its
 * source-style type, and the model's facets get x-generic-class, x-imports and, for classes found
 * on the file system, x-generic. The property callback and the facets callback share one imports
 * set, which getGenericFieldTypeName may extend. Import entries are fully qualified class names
 * ending in a semicolon.
 */
package com.taldenex.devspore.swagger.extension.springfox;

import com.fasterxml.classmate.ResolvedType;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.lang.NonNull;

import springfox.documentation.service.ListVendorExtension;
import springfox.documentation.service.StringVendorExtension;
import springfox.documentation.service.VendorExtension;
import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spi.schema.ModelBuilderPlugin;
import springfox.documentation.spi.schema.contexts.ModelContext;

public class DevsporeModelBuilderPlugin implements ModelBuilderPlugin {

    /**
     * Protocol compared, ignoring case, by isProjectClass.
     */
    private static final String URL_FILE_PROTOCOL = "file";

    @Override
    public void apply(ModelContext context) {
        ResolvedType type = context.getType();
        // Models of non-generic types get no extensions.
        if (!isGenericType(type)) {
            return;
        }
        Set<String> imports = new HashSet<>();
        // Uses only fields declared by the erased class itself, not inherited ones.
        List<Field> genericFields = getGenericFields(type.getErasedType());
        // These raw-type imports are not filtered; a List<T> field adds "java.util.List;".
        genericFields.forEach(field -> getGenericFieldImport(field).ifPresent(imports::add));
        context.getModelSpecificationBuilder().compoundModel(compoundModel -> {
            genericFields.forEach(field -> {
                // Only fields that also exist as model properties under their Java name get an
                // x-type.
                compoundModel.propertyIfExists(field.getName()).apply(builder -> {
                    List<VendorExtension> vendorExtensions = new ArrayList<>();
                    vendorExtensions.add(
                        new StringVendorExtension(
                            "x-type",
                            getGenericFieldTypeName(field.getGenericType(), imports)));
                    builder.vendorExtensions(vendorExtensions);
                });
            });
        });

        context.getModelSpecificationBuilder().facets(f -> {
            List<VendorExtension> vendorExtensions = new ArrayList<>();
            vendorExtensions.add(new StringVendorExtension("x-generic-class", type.getErasedType().getSimpleName()));
            // x-imports is omitted when no import was collected.
            if (!imports.isEmpty()) {
                vendorExtensions.add(new ListVendorExtension("x-imports", new ArrayList<>(imports)));
            }
            // Type parameter names are published only for classes loaded from the file system.
            if (isProjectClass(type.getErasedType())) {
                vendorExtensions.add(getGenericParamsExtension(type));
            }
            f.extensions(vendorExtensions);
        });
    }

    /**
     * Returns one string for a single parameter and a list otherwise; Box<T> gives x-generic "T",
     * Pair<A, B> gives ["A", "B"].
     */
    public VendorExtension getGenericParamsExtension(ResolvedType type) {
        List<String> genericParams = getGenericParams(type);
        if (genericParams.size() == 1) {
            return new StringVendorExtension("x-generic", genericParams.get(0));
        } else {
            return new ListVendorExtension("x-generic", genericParams);
        }
    }

    /**
     * Collects, by position, the names classmate reports for the type's bound parameters.
     */
    public List<String> getGenericParams(ResolvedType type) {
        List<String> genericParams = new ArrayList<>();
        for (int i = 0; i < type.getTypeBindings().size(); i++) {
            genericParams.add(type.getTypeBindings().getBoundName(i));
        }
        return genericParams;
    }

    /**
     * For class Box<T> { T item; List<T> items; String name; } this returns item and items, but
     * not name.
     */
    public List<Field> getGenericFields(Class<?> genericClass) {
        Field[] fields = genericClass.getDeclaredFields();
        if (fields == null || fields.length == 0) {
            return new ArrayList<>();
        }
        List<Field> genericFields = new ArrayList<>();
        for (Field field : fields) {
            Type fieldType = field.getGenericType();
            if (fieldType instanceof TypeVariable || fieldType instanceof ParameterizedType) {
                genericFields.add(field);
            }
        }
        return genericFields;
    }

    /**
     * Renders a field type the way it would be written in source and records needed imports. A
     * type variable gives its name. A plain type is loaded to obtain its simple name, falling back
     * to the full name when loading fails, as with wildcards. A parameterized type gives its
     * simple raw name followed by each argument rendered recursively. For Map<String, List<T>>,
     * "java.util.Map;" and "java.util.List;" are added, String needs no import, and the result is
     * "Map<String, List<T>>".
     */
    public String getGenericFieldTypeName(Type fieldType, Set<String> imports) {
        if (fieldType instanceof TypeVariable) {
            return fieldType.getTypeName();
        }
        if (!(fieldType instanceof ParameterizedType)) {
            try {
                Class clazz = Class.forName(fieldType.getTypeName());
                getImport(fieldType.getTypeName()).ifPresent(imports::add);
                return clazz.getSimpleName();
            } catch (ClassNotFoundException ignore) {
                return fieldType.getTypeName();
            }
        }
        getImport(((ParameterizedType) fieldType).getRawType().getTypeName()).ifPresent(imports::add);
        StringBuilder stringBuilder = new StringBuilder(
            getSimpleName(((ParameterizedType) fieldType).getRawType().getTypeName()));
        Type[] actualTypeArguments = ((ParameterizedType) fieldType).getActualTypeArguments();
        // With no type arguments, the full type name is returned unchanged.
        if (actualTypeArguments == null || actualTypeArguments.length == 0) {
            return fieldType.getTypeName();
        }
        List<String> argNames = new ArrayList<>();
        for (Type actualType : actualTypeArguments) {
            if (actualType instanceof ParameterizedType) {
                // The recursive call adds this same raw import again; the set keeps only one copy.
                getImport(((ParameterizedType) actualType).getRawType().getTypeName()).ifPresent(imports::add);
            }
            String argName = getGenericFieldTypeName(actualType, imports);
            argNames.add(argName);
        }
        // Joins the argument names with ", " inside one pair of angle brackets.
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

    /**
     * Relies on getGenericFields passing only type-variable or parameterized fields; any other
     * type would fail the cast below.
     */
    public Optional<String> getGenericFieldImport(Field genericField) {
        Type fieldType = genericField.getGenericType();
        if (fieldType instanceof TypeVariable) {
            return Optional.empty();
        }
        ParameterizedType parameterizedType = (ParameterizedType) fieldType;
        String rawTypeName = parameterizedType.getRawType().getTypeName();
        return Optional.of(rawTypeName + ";");
    }

    @Override
    public boolean supports(DocumentationType documentationType) {
        return documentationType.equals(DocumentationType.SWAGGER_2);
    }

    /**
     * True only when the resolved type has type parameters and its erased class declares type
     * parameters, as for List<String>.
     */
    public static boolean isGenericType(ResolvedType type) {
        return !type.getTypeParameters().isEmpty() && type.getErasedType().getTypeParameters().length > 0;
    }

    // classes loaded from the file system belong to the project itself, not to a jar
    public static boolean isProjectClass(Class<?> clazz) {
        // Resolves the class's package location; classes inside a jar report the "jar" protocol,
        // while classes in a directory report "file". A null result means not found.
        URL url = clazz.getResource("");
        return url != null && url.getProtocol().equalsIgnoreCase(URL_FILE_PROTOCOL);
    }

    /**
     * Returns "name;" only for loadable classes outside the project that are not directly in
     * java.lang. For example, java.time.LocalDate gives "java.time.LocalDate;", while
     * java.lang.String and project classes give empty.
     */
    public Optional<String> getImport(String className) {
        try {
            Class clazz = Class.forName(className);
            if (!isProjectClass(clazz) && DevsporeOperationBuilderPlugin.needImport(clazz.getName())) {
                return Optional.of(clazz.getName() + ";");
            }
        } catch (ClassNotFoundException ignore) {
            return Optional.empty();
        }
        return Optional.empty();
    }

    /**
     * Keeps the last dot-separated segment, so "java.util.List" gives "List" and a name without
     * dots is returned whole.
     */
    public String getSimpleName(@NonNull String className) {
        String[] strings = className.split("\\.");
        if (strings != null && strings.length > 0) {
            return strings[strings.length - 1];
        } else {
            return className;
        }
    }

}
