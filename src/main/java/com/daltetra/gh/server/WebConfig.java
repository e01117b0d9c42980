package com.daltetra.gh.server;

import com.daltetra.dip.utils.JSON;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.core.convert.TypeDescriptor;
import org.springframework.core.convert.converter.ConditionalGenericConverter;
import org.springframework.format.FormatterRegistry;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.web.multipart.MultipartResolver;
import org.springframework.web.multipart.support.StandardServletMultipartResolver;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * The server's Spring MVC setup: aspects on (so that CallTracingAspect wraps each @RequestMapping), answers and
 * bodies in JSON through the shared Gson, and request parameters of the product's own types (and Gson trees,
 * lists of them, enums) read as JSON. Registered by GHSpring.webContext; the command line's contexts leave it out.
 */
@EnableWebMvc
@EnableAspectJAutoProxy(proxyTargetClass = true)
public class WebConfig implements WebMvcConfigurer {
    @Override
    public void configureMessageConverters(List<HttpMessageConverter<?>> converters) {
        // Converters are tried in list order. Byte arrays and Strings go out as they are, before
        // Gson could write them as JSON strings.
        converters.add(new ByteArrayHttpMessageConverter());
        // UTF-8 instead of the converter's ISO-8859-1 default.
        converters.add(new StringHttpMessageConverter(StandardCharsets.UTF_8));
        converters.add(new GsonHttpMessageConverter() {
            @Override
            public Gson getGson() {
                // The converter always uses the shared JSON.gson() instead of building its own
                // Gson.
                return JSON.gson();
            }
        });
    }

    @Override
    public void addFormatters(FormatterRegistry registry) {
        registry.addConverter(new JsonRequestParamConverter());
    }

    @Bean
    public MultipartResolver multipartResolver() {
        return new StandardServletMultipartResolver();
    }

    /**
     * Reads a request parameter as JSON into its declared type, when that type is not one of Java's own. An enum
     * may also be given by its bare name.
     */
    public static class JsonRequestParamConverter implements ConditionalGenericConverter {
        @Override
        public Set<ConvertiblePair> getConvertibleTypes() {
            // These pairs are broad on purpose; matches() decides which targets this converter
            // takes.
            return Set.of(new ConvertiblePair(String.class, Object.class),
                    new ConvertiblePair(String.class, List.class),
                    new ConvertiblePair(String.class, Enum.class));
        }

        @Override
        public boolean matches(TypeDescriptor sourceType, TypeDescriptor targetType) {
            Class<?> target = targetType.getType();
            // A List is taken only when its element is an own type. List<String>, or a list whose
            // element type is unknown, keeps Spring's own conversion.
            if (List.class.equals(target)) {
                TypeDescriptor element = targetType.getElementTypeDescriptor();
                return element != null && isOwnType(element.getType());
            }
            return target.isEnum() || isOwnType(target);
        }

        private static boolean isOwnType(Class<?> c) {
            // Types under java. and org.springframework., such as String or Integer, keep Spring's
            // conversion. Everything else is read as JSON, including Gson's com.google.gson trees.
            return !c.isPrimitive() && !c.isArray() && !c.getName().startsWith("java.") && !c.getName().startsWith("org.springframework.");
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public Object convert(Object source, TypeDescriptor sourceType, TypeDescriptor targetType) {
            String s = (String) source;
            // A blank parameter gives null rather than a parse error.
            if (s == null || s.isBlank()) {
                return null;
            }
            Class<?> target = targetType.getType();
            // A bare enum name such as READ goes through valueOf, which is case-sensitive and
            // throws IllegalArgumentException for an unknown name. A quoted "READ" is parsed as
            // JSON.
            if (target.isEnum() && !s.trim().startsWith("\"")) {
                return Enum.valueOf((Class<? extends Enum>) target, s.trim());
            }
            // The element of a list given as separate values comes typed by the list's type variable: use the element type
            Type type = targetType.getResolvableType().getType();
            return JSON.parse(s, type instanceof TypeVariable ? targetType.getType() : type);
        }
    }
}
