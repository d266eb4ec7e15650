// Stand-in only (no Minecraft counterpart): applies the mods' mixin configs in the smallest working form, in place of Fabric's Mixin.
package net.minecraft.server.dedicated;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Each handler annotated {@code @Inject(method = "...", at = @At("TAIL"))} is copied into a public static method of a
 * bridge class (first parameter: the target, standing for {@code this}), defined in a class loader under the mods' one,
 * and runs at the end of the targeted stand-in method. Anything else is refused.
 */
public final class TailMixins {
    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";
    private static final String INJECT = "Lorg/spongepowered/asm/mixin/injection/Inject;";
    private static final String CALLBACK_INFO = Type.getDescriptor(CallbackInfo.class);
    /** The stand-in methods that end by running their TAIL handlers: internal class name + "#" + method name. */
    private static final Set<String> TARGETS = Set.of(
            "net/minecraft/server/network/ServerCommonPacketListenerImpl#handleCustomClickAction");
    private static final Map<String, List<Hook>> HOOKS = new ConcurrentHashMap<>();

    private TailMixins() {
    }

    /** Replaces all hooks with those of the given configs (resources of mods: "package" + "mixins"/"server" class names). */
    public static void apply(ClassLoader mods, List<String> configs) {
        HOOKS.clear();
        for (var config : configs) {
            var json = JsonParser.parseString(new String(read(mods, config), StandardCharsets.UTF_8)).getAsJsonObject();
            var prefix = json.has("package") ? json.get("package").getAsString() + "." : "";
            for (var list : List.of("mixins", "server")) {
                if (json.has(list)) json.getAsJsonArray(list).forEach(name -> bridge(mods, config, prefix + name.getAsString()));
            }
        }
    }

    /** Runs the TAIL handlers injected into owner's method for the target self called with arguments. */
    public static void tail(Class<?> owner, String method, Object self, Object... arguments) {
        for (var hook : HOOKS.getOrDefault(Type.getInternalName(owner) + "#" + method, List.of())) {
            var values = new ArrayList<>();
            values.add(self);
            if (hook.arguments()) values.addAll(Arrays.asList(arguments));
            // The @Inject cancellable flag is never read, so handlers always get a non-cancellable
            // CallbackInfo. Mixin would pass a cancellable one when cancellable = true.
            values.add(new CallbackInfo(method, false));
            try {
                hook.handler().invokeWithArguments(values);
            } catch (RuntimeException | Error failure) {
                throw failure;
            } catch (Throwable failure) {
                throw new IllegalStateException(failure);
            }
        }
    }

    /**
     * Unlike Mixin, which merges a mixin's members into the target class, each handler is copied
     * as a static method into a separate bridge class, with the target as its first parameter. Any
     * handler that refers to the mixin class itself, through its fields, its methods or lambdas,
     * is therefore refused below.
     */
    private static void bridge(ClassLoader mods, String config, String name) {
        var mixin = new ClassNode();
        new ClassReader(read(mods, name.replace('.', '/') + ".class")).accept(mixin, ClassReader.SKIP_FRAMES);
        var mixinAnnotation = annotation(mixin.visibleAnnotations, mixin.invisibleAnnotations, MIXIN);
        if (mixinAnnotation == null) throw refused(config, name, "has no @Mixin");
        var targets = new ArrayList<String>();
        List<?> values = value(mixinAnnotation, "value");
        if (values != null) values.forEach(type -> targets.add(((Type) type).getInternalName()));
        List<?> names = value(mixinAnnotation, "targets");
        if (names != null) names.forEach(target -> targets.add(((String) target).replace('.', '/')));
        if (targets.size() != 1) throw refused(config, name, "must target exactly one class");
        var target = targets.getFirst();
        var bridge = new ClassNode();
        bridge.visit(Opcodes.V21, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL | Opcodes.ACC_SUPER, mixin.name + "$TailBridge",
                null, "java/lang/Object", null);
        bridge.sourceFile = mixin.sourceFile;
        var hooks = new ArrayList<Pending>();
        for (var method : mixin.methods) {
            var inject = annotation(method.visibleAnnotations, method.invisibleAnnotations, INJECT);
            if (inject == null) {
                // Mixin also applies @Redirect, @ModifyArg, @Overwrite, @Shadow and its other
                // annotations. Here any method bearing one of them makes the whole mixin fail.
                if (annotations(method.visibleAnnotations, method.invisibleAnnotations).stream()
                        .anyMatch(node -> node.desc.startsWith("Lorg/spongepowered/asm/mixin/"))) {
                    throw refused(config, name, method.name + " uses a mixin annotation other than @Inject");
                }
                continue;
            }
            List<?> at = value(inject, "at");
            if (at == null || at.size() != 1 || !"TAIL".equals(value((AnnotationNode) at.getFirst(), "value"))) {
                throw refused(config, name, method.name + " is not injected at @At(\"TAIL\")");
            }
            var parameters = Type.getArgumentTypes(method.desc);
            if ((method.access & Opcodes.ACC_STATIC) != 0 || !method.desc.endsWith(")V") || parameters.length == 0
                    || !parameters[parameters.length - 1].getDescriptor().equals(CALLBACK_INFO)) {
                throw refused(config, name, method.name + " must be an instance method (target parameters..., CallbackInfo) returning void");
            }
            for (var instruction : method.instructions) {
                var owner = instruction instanceof MethodInsnNode call ? call.owner
                        : instruction instanceof FieldInsnNode field ? field.owner
                        : instruction instanceof TypeInsnNode type ? type.desc
                        : instruction instanceof LdcInsnNode constant && constant.cst instanceof Type type ? type.getInternalName()
                        : null;
                if (mixin.name.equals(owner) || instruction instanceof InvokeDynamicInsnNode dynamic && Arrays.stream(dynamic.bsmArgs)
                        .anyMatch(argument -> argument instanceof Handle handle && handle.getOwner().equals(mixin.name))) {
                    throw refused(config, name, method.name + " uses members of the mixin class itself");
                }
            }
            List<?> targetMethods = value(inject, "method");
            if (targetMethods == null || targetMethods.isEmpty()) throw refused(config, name, method.name + " names no target method");
            var copy = new MethodNode(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, method.name, "(L" + target + ";"
                    + method.desc.substring(1), null, method.exceptions.toArray(String[]::new));
            copy.instructions = method.instructions;
            copy.tryCatchBlocks = method.tryCatchBlocks;
            bridge.methods.add(copy);
            for (var entry : targetMethods) {
                // Any descriptor after the method name, as in "name(...)V", is dropped, so the
                // overload is chosen only by name and the parameter check below. Mixin uses a
                // given descriptor to select the exact method.
                var targetMethod = ((String) entry).replaceFirst("\\(.*", "");
                var key = target + "#" + targetMethod;
                if (!TARGETS.contains(key)) throw refused(config, name, method.name + " targets " + key);
                var arguments = parameters.length > 1;
                var expected = method.desc.substring(1, method.desc.lastIndexOf(CALLBACK_INFO));
                if (arguments && Arrays.stream(load(mods, target).getDeclaredMethods()).noneMatch(candidate -> candidate.getName()
                        .equals(targetMethod) && Type.getMethodDescriptor(candidate).startsWith("(" + expected + ")"))) {
                    throw refused(config, name, method.name + " does not take the parameters of " + key);
                }
                hooks.add(new Pending(key, copy, arguments));
            }
        }
        if (hooks.isEmpty()) return;
        var writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES) {
            @Override
            protected ClassLoader getClassLoader() {
                return mods;
            }
        };
        bridge.accept(writer);
        var loader = new BridgeLoader(mods);
        var type = loader.define(bridge.name.replace('/', '.'), writer.toByteArray());
        for (var hook : hooks) {
            try {
                var handle = MethodHandles.publicLookup().findStatic(type, hook.copy().name,
                        MethodType.fromMethodDescriptorString(hook.copy().desc, loader));
                HOOKS.computeIfAbsent(hook.key(), key -> new CopyOnWriteArrayList<>()).add(new Hook(handle, hook.arguments()));
            } catch (ReflectiveOperationException | LinkageError failure) {
                throw new IllegalStateException("Mixin " + name + " (" + config + "): bridge for " + hook.copy().name + " unusable", failure);
            }
        }
    }

    private static Class<?> load(ClassLoader loader, String internalName) {
        try {
            return Class.forName(internalName.replace('/', '.'), false, loader);
        } catch (ClassNotFoundException failure) {
            throw new IllegalStateException("Mixin target not found: " + internalName, failure);
        }
    }

    private static List<AnnotationNode> annotations(List<AnnotationNode> visible, List<AnnotationNode> invisible) {
        var all = new ArrayList<AnnotationNode>();
        if (visible != null) all.addAll(visible);
        if (invisible != null) all.addAll(invisible);
        return all;
    }

    private static AnnotationNode annotation(List<AnnotationNode> visible, List<AnnotationNode> invisible, String descriptor) {
        return annotations(visible, invisible).stream().filter(node -> node.desc.equals(descriptor)).findFirst().orElse(null);
    }

    @SuppressWarnings("unchecked")
    private static <T> T value(AnnotationNode annotation, String key) {
        for (int index = 0; annotation.values != null && index < annotation.values.size(); index += 2) {
            if (annotation.values.get(index).equals(key)) {
                var value = annotation.values.get(index + 1);
                return (T) (value instanceof AnnotationNode single && !key.equals("value") ? List.of(single) : value);
            }
        }
        return null;
    }

    private static IllegalStateException refused(String config, String name, String reason) {
        return new IllegalStateException("Mixin " + name + " (" + config + ") " + reason
                + "; the stand-in host applies only @Inject(at = @At(\"TAIL\")) into " + TARGETS);
    }

    private static byte[] read(ClassLoader loader, String resource) {
        try (var in = loader.getResourceAsStream(resource)) {
            if (in == null) throw new IllegalStateException("Mixin resource not found: " + resource);
            return in.readAllBytes();
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    private record Pending(String key, MethodNode copy, boolean arguments) {
    }

    private record Hook(MethodHandle handler, boolean arguments) {
    }

    private static final class BridgeLoader extends ClassLoader {
        BridgeLoader(ClassLoader parent) {
            super(parent);
        }

        Class<?> define(String name, byte[] bytes) {
            return defineClass(name, bytes, 0, bytes.length);
        }
    }
}
