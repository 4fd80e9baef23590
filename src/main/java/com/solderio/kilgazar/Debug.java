/*
 * Copies diagnostic text to standard output and to a debug.txt file under Global.SAVE_GAME_PATH,
 * so each run leaves a fresh log next to the save data. The constructor opens the file and writes
 * a short header. After that, every print method writes the same text to the console first and to
 * the file second, until close() ends the file stream. The three dump methods use println and
 * printf to record operating system and JVM properties, LWJGL display details, OpenGL extension
 * and version flags, and mouse cursor support. The file stream is the only shared state, so every
 * output call must come after construction and before close().
 */
package com.solderio.kilgazar;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

import org.lwjgl.Sys;
import org.lwjgl.input.Cursor;
import org.lwjgl.opengl.ContextCapabilities;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GLContext;

/**
 * Nothing here is synchronized, and each call makes two separate writes. If two threads print at
 * once, their text can interleave differently in the console and in the file.
 */
public class Debug {
    /**
     * File stream that receives the second copy of every write. It is null until the constructor
     * assigns it and null again after close(). A print or dump call in either state prints its
     * console copy first, then throws NullPointerException at the file write.
     */
    private PrintStream log = null;

    /**
     * The Global.SAVE_GAME_PATH directory must already exist, because createNewFile does not
     * create parent folders and throws IOException otherwise. That exception reaches the caller
     * and no Debug instance is produced. Global.SAVE_GAME_PATH and Global.SCREENSHOT_PATH are both
     * read here, so they must be set before construction.
     */
    public Debug() throws IOException {
        // The path is joined with a forward slash, which java.io.File accepts on Windows as well
        // as on Unix-like systems.
        File logFile = new File( Global.SAVE_GAME_PATH + "/debug.txt" );

        // Removes the previous run's log. The boolean result of delete() is not consulted, so a
        // failed deletion does not stop construction.
        if(logFile.exists()) {
            logFile.delete();
        }
        // createNewFile returns false instead of throwing when the file is still present. That
        // result is not used, and the stream below opens the file in either case.
        logFile.createNewFile();

        // PrintStream(File) opens the file truncated to zero length, so the log starts empty even
        // if the deletion above did nothing. It throws FileNotFoundException, a subclass of
        // IOException, when the file cannot be opened for writing. Later write errors do not
        // throw; they only set the stream's error flag, which checkError() reports.
        this.log = new PrintStream(logFile);

        // The header goes through this.println, so it reaches the console as well as the file. The
        // two paths record which folders this run used for saves and screenshots.
        this.println("Kilgazar v 1.2");
        this.println("SAVE_GAME_PATH: " + Global.SAVE_GAME_PATH);
        this.println("SCREENSHOT_PATH: " + Global.SCREENSHOT_PATH);
    }

    /**
     * Flushes buffered text before closing so the end of the file is written, then drops the
     * reference. A second close() or any later print call throws NullPointerException. Standard
     * output is left open.
     */
    public void close() {
        this.log.flush();
        this.log.close();

        this.log = null;
    }

    /**
     * Hands the same format and arguments to both streams, so the format is parsed twice. An
     * invalid format throws an IllegalFormatException from the console call before anything
     * reaches the file. Use %n rather than a literal newline to get the platform line separator in
     * both outputs.
     */
    public void printf(String format, Object... args) {
        System.out.printf(format, args);
        this.log.printf(format, args);
    }

    /**
     * Writes without a line terminator, so a following print or println continues the same line in
     * both outputs.
     */
    public void print(String x) {
        System.out.print(x);
        this.log.print(x);
    }

    /**
     * The file stream is created without automatic flushing. Even println output may stay in
     * memory until more text fills the buffer or close() runs, so a process that ends without
     * close() can lose the last lines of the file while the console shows them.
     */
    public void println(String x) {
        System.out.println(x);
        this.log.println(x);
    }

    /**
     * PrintStream.println(Object) prints String.valueOf(obj). A null argument gives the text null,
     * and any other object gives its toString() result, identically in both outputs.
     */
    public void println(Object obj) {
        System.out.println(obj);
        this.log.println(obj);
    }

    /**
     * Writes an empty line to both outputs. The dump methods use it to separate sections and
     * groups.
     */
    public void println() {
        System.out.println();
        this.log.println();
    }

    /**
     * Prints operating system, user and Java runtime properties in three titled sections, then a
     * blank line. Each value comes directly from System.getProperty. An unset key returns null,
     * which string concatenation prints as, for example, "java.ext.dirs: null", so a missing
     * property does not stop the dump. A security manager that denies property access would make
     * the first lookup throw SecurityException.
     */
    public void dumpSystemInformation() {
        this.println("====== Operating System =====");
        this.println("os.name: " + System.getProperty("os.name"));
        this.println("os.arch: " + System.getProperty("os.arch"));
        this.println("os.version: " + System.getProperty("os.version"));

        this.println("====== User =====");
        // These three lines copy the local account name, home folder and working directory into
        // the log file as well as the console.
        this.println("user.name: " + System.getProperty("user.name"));
        this.println("user.home: " + System.getProperty("user.home"));
        this.println("user.dir: " + System.getProperty("user.dir"));

        this.println("====== Java =====");
        this.println("java.version: " + System.getProperty("java.version"));
        this.println("java.vendor: " + System.getProperty("java.vendor"));
        this.println("java.vendor.url: " + System.getProperty("java.vendor.url"));
        this.println("java.home: " + System.getProperty("java.home"));
        this.println("java.vm.specification.version: " + System.getProperty("java.vm.specification.version"));
        this.println("java.vm.specification.vendor: " + System.getProperty("java.vm.specification.vendor"));
        this.println("java.vm.specification.name: " + System.getProperty("java.vm.specification.name"));
        this.println("java.vm.version: " + System.getProperty("java.vm.version"));
        this.println("java.vm.vendor: " + System.getProperty("java.vm.vendor"));
        this.println("java.vm.name: " + System.getProperty("java.vm.name"));
        this.println("java.specification.version: " + System.getProperty("java.specification.version"));
        this.println("java.specification.vendor: " + System.getProperty("java.specification.vendor"));
        this.println("java.specification.name: " + System.getProperty("java.specification.name"));
        this.println("java.class.version: " + System.getProperty("java.class.version"));
        // java.class.path and java.library.path record where the JVM searched for classes and for
        // the native libraries loaded through System.loadLibrary.
        this.println("java.class.path: " + System.getProperty("java.class.path"));
        this.println("java.library.path: " + System.getProperty("java.library.path"));
        this.println("java.ext.dirs: " + System.getProperty("java.ext.dirs"));

        this.println();
    }

    /**
     * Prints the LWJGL version, whether the JVM is 64-bit, the display adapter string, the desktop
     * display mode and every display mode the library reports. It ends with a rule line and a
     * blank line. If the adapter string is null, concatenation prints it as "Adapter: null".
     */
    public void dumpLwjglInformation() {
        this.println("====== LWJGL Information Dump ======");
        this.println("LWJGL: " + Sys.getVersion());
        this.println("64-bit: " + Sys.is64Bit());
        this.println("Adapter: " + Display.getAdapter());

        this.println();

        // The desktop mode is read outside the try block, so an unchecked exception from it or
        // from its getters reaches the caller. Only the mode enumeration below is guarded.
        DisplayMode desktop = Display.getDesktopDisplayMode();
        // For a 1920 by 1080, 32-bit, 60 Hz desktop this writes "Desktop display mode: 1920 x 1080
        // x 32 bpp,  60 hz, fs: true", including the double space after the comma that the format
        // contains. %b prints the boolean and %n ends the line.
        printf("Desktop display mode: %d x %d x %d bpp,  %d hz, fs: %b%n", desktop.getWidth(), desktop.getHeight(), desktop.getBitsPerPixel(), desktop.getFrequency(), desktop.isFullscreenCapable());

        this.println("Available display modes:");

        // getAvailableDisplayModes declares LWJGLException, which is why the try is here. Catching
        // Exception also absorbs unchecked failures inside the loop. A failure partway through
        // keeps the modes already printed, and the closing rule line still follows.
        try {
            DisplayMode[] modes = Display.getAvailableDisplayModes();

            // Modes print in the order the returned array holds them, numbered from zero. For
            // example, the first 800 by 600, 32-bit, 60 Hz entry gives "0 => 800 x 600 x 32 bpp,
            // 60 hz, fs: true". An empty array leaves only the heading.
            for(int i = 0; i < modes.length; ++i) {
                DisplayMode current = modes[i];

                printf("%d => %d x %d x %d bpp, %d hz, fs: %b%n", i, current.getWidth(), current.getHeight(), current.getBitsPerPixel(), current.getFrequency(), current.isFullscreenCapable());
            }
        } catch(Exception e) {
            // The stack trace text goes through Global.debug rather than this, so it lands in this
            // log only when Global.debug refers to this instance. If that field is null at this
            // point, the handler itself throws NullPointerException.
            Global.debug.println( Global.getExceptionStackTrace(e) );
        }

        this.println("====================================");
        this.println();
    }

    /**
     * Prints the OpenGL extension and core-version flags from LWJGL's ContextCapabilities, then
     * the mouse cursor capabilities. Each flag is a public boolean field read straight from caps,
     * so every line reads "name: true" or "name: false". Lines are grouped by vendor prefix with a
     * blank line after each group. Unlike the other dumps, this one begins with a blank line
     * instead of ending with one.
     */
    public void dumpLwjglCapabilities() {
        // The flags describe the OpenGL context current on the calling thread, so call this on the
        // thread that owns the display context. When the library returns null, the flag list is
        // replaced by one marker line.
        ContextCapabilities caps = GLContext.getCapabilities();
        this.println();
        this.println("====== ContextCapabilities ======");
        
        if(caps == null) {
            this.println("caps == null");
        } else {
            // Every field named in this block must exist in the LWJGL build on the classpath. A
            // build without one of them fails this method with NoSuchFieldError at run time, even
            // though the code compiled.
            this.println("GL_AMD_conservative_depth: " + caps.GL_AMD_conservative_depth);
            this.println("GL_AMD_debug_output: " + caps.GL_AMD_debug_output);
            this.println("GL_AMD_depth_clamp_separate: " + caps.GL_AMD_depth_clamp_separate);
            this.println("GL_AMD_draw_buffers_blend: " + caps.GL_AMD_draw_buffers_blend);
            this.println("GL_AMD_multi_draw_indirect: " + caps.GL_AMD_multi_draw_indirect);
            this.println("GL_AMD_name_gen_delete: " + caps.GL_AMD_name_gen_delete);
            this.println("GL_AMD_performance_monitor: " + caps.GL_AMD_performance_monitor);
            this.println("GL_AMD_pinned_memory: " + caps.GL_AMD_pinned_memory);
            this.println("GL_AMD_sample_positions: " + caps.GL_AMD_sample_positions);
            this.println("GL_AMD_seamless_cubemap_per_texture: " + caps.GL_AMD_seamless_cubemap_per_texture);
            this.println("GL_AMD_shader_stencil_export: " + caps.GL_AMD_shader_stencil_export);
            this.println("GL_AMD_texture_texture4: " + caps.GL_AMD_texture_texture4);
            this.println("GL_AMD_transform_feedback3_lines_triangles: " + caps.GL_AMD_transform_feedback3_lines_triangles);
            this.println("GL_AMD_vertex_shader_tessellator: " + caps.GL_AMD_vertex_shader_tessellator);
            // Blank line closing the AMD group. Each vendor group below ends the same way, so the
            // file splits into blocks by prefix.
            this.println();

            this.println("GL_APPLE_aux_depth_stencil: " + caps.GL_APPLE_aux_depth_stencil);
            this.println("GL_APPLE_client_storage: " + caps.GL_APPLE_client_storage);
            this.println("GL_APPLE_element_array: " + caps.GL_APPLE_element_array);
            this.println("GL_APPLE_fence: " + caps.GL_APPLE_fence);
            this.println("GL_APPLE_float_pixels: " + caps.GL_APPLE_float_pixels);
            this.println("GL_APPLE_flush_buffer_range: " + caps.GL_APPLE_flush_buffer_range);
            this.println("GL_APPLE_object_purgeable: " + caps.GL_APPLE_object_purgeable);
            this.println("GL_APPLE_packed_pixels: " + caps.GL_APPLE_packed_pixels);
            this.println("GL_APPLE_rgb_422: " + caps.GL_APPLE_rgb_422);
            this.println("GL_APPLE_row_bytes: " + caps.GL_APPLE_row_bytes);
            this.println("GL_APPLE_texture_range: " + caps.GL_APPLE_texture_range);
            this.println("GL_APPLE_vertex_array_object: " + caps.GL_APPLE_vertex_array_object);
            this.println("GL_APPLE_vertex_array_range: " + caps.GL_APPLE_vertex_array_range);
            this.println("GL_APPLE_vertex_program_evaluators: " + caps.GL_APPLE_vertex_program_evaluators);
            this.println("GL_APPLE_ycbcr_422: " + caps.GL_APPLE_ycbcr_422);
            this.println();

            // ARB flags form the largest group. Because every run prints the same fields in the
            // same fixed order, logs from two machines can be compared line by line.
            this.println("GL_ARB_base_instance: " + caps.GL_ARB_base_instance);
            this.println("GL_ARB_blend_func_extended: " + caps.GL_ARB_blend_func_extended);
            this.println("GL_ARB_cl_event: " + caps.GL_ARB_cl_event);
            this.println("GL_ARB_color_buffer_float: " + caps.GL_ARB_color_buffer_float);
            this.println("GL_ARB_compatibility: " + caps.GL_ARB_compatibility);
            this.println("GL_ARB_compressed_texture_pixel_storage: " + caps.GL_ARB_compressed_texture_pixel_storage);
            this.println("GL_ARB_conservative_depth: " + caps.GL_ARB_conservative_depth);
            this.println("GL_ARB_copy_buffer: " + caps.GL_ARB_copy_buffer);
            this.println("GL_ARB_debug_output: " + caps.GL_ARB_debug_output);
            this.println("GL_ARB_depth_buffer_float: " + caps.GL_ARB_depth_buffer_float);
            this.println("GL_ARB_depth_clamp: " + caps.GL_ARB_depth_clamp);
            this.println("GL_ARB_depth_texture: " + caps.GL_ARB_depth_texture);
            this.println("GL_ARB_draw_buffers: " + caps.GL_ARB_draw_buffers);
            this.println("GL_ARB_draw_buffers_blend: " + caps.GL_ARB_draw_buffers_blend);
            this.println("GL_ARB_draw_elements_base_vertex: " + caps.GL_ARB_draw_elements_base_vertex);
            this.println("GL_ARB_draw_indirect: " + caps.GL_ARB_draw_indirect);
            this.println("GL_ARB_draw_instanced: " + caps.GL_ARB_draw_instanced);
            this.println("GL_ARB_ES2_compatibility: " + caps.GL_ARB_ES2_compatibility);
            this.println("GL_ARB_explicit_attrib_location: " + caps.GL_ARB_explicit_attrib_location);
            this.println("GL_ARB_fragment_coord_conventions: " + caps.GL_ARB_fragment_coord_conventions);
            this.println("GL_ARB_fragment_program: " + caps.GL_ARB_fragment_program);
            this.println("GL_ARB_fragment_program_shadow: " + caps.GL_ARB_fragment_program_shadow);
            this.println("GL_ARB_fragment_shader: " + caps.GL_ARB_fragment_shader);
            this.println("GL_ARB_framebuffer_object: " + caps.GL_ARB_framebuffer_object);
            this.println("GL_ARB_framebuffer_sRGB: " + caps.GL_ARB_framebuffer_sRGB);
            this.println("GL_ARB_geometry_shader4: " + caps.GL_ARB_geometry_shader4);
            this.println("GL_ARB_get_program_binary: " + caps.GL_ARB_get_program_binary);
            this.println("GL_ARB_gpu_shader_fp64: " + caps.GL_ARB_gpu_shader_fp64);
            this.println("GL_ARB_gpu_shader5: " + caps.GL_ARB_gpu_shader5);
            this.println("GL_ARB_half_float_pixel: " + caps.GL_ARB_half_float_pixel);
            this.println("GL_ARB_half_float_vertex: " + caps.GL_ARB_half_float_vertex);
            this.println("GL_ARB_imaging: " + caps.GL_ARB_imaging);
            this.println("GL_ARB_instanced_arrays: " + caps.GL_ARB_instanced_arrays);
            this.println("GL_ARB_internalformat_query: " + caps.GL_ARB_internalformat_query);
            this.println("GL_ARB_map_buffer_alignment: " + caps.GL_ARB_map_buffer_alignment);
            this.println("GL_ARB_map_buffer_range: " + caps.GL_ARB_map_buffer_range);
            this.println("GL_ARB_matrix_palette: " + caps.GL_ARB_matrix_palette);
            this.println("GL_ARB_multisample: " + caps.GL_ARB_multisample);
            this.println("GL_ARB_multitexture: " + caps.GL_ARB_multitexture);
            this.println("GL_ARB_occlusion_query: " + caps.GL_ARB_occlusion_query);
            this.println("GL_ARB_occlusion_query2: " + caps.GL_ARB_occlusion_query2);
            this.println("GL_ARB_pixel_buffer_object: " + caps.GL_ARB_pixel_buffer_object);
            this.println("GL_ARB_point_parameters: " + caps.GL_ARB_point_parameters);
            this.println("GL_ARB_point_sprite: " + caps.GL_ARB_point_sprite);
            this.println("GL_ARB_provoking_vertex: " + caps.GL_ARB_provoking_vertex);
            this.println("GL_ARB_robustness: " + caps.GL_ARB_robustness);
            this.println("GL_ARB_sample_shading: " + caps.GL_ARB_sample_shading);
            this.println("GL_ARB_sampler_objects: " + caps.GL_ARB_sampler_objects);
            this.println("GL_ARB_seamless_cube_map: " + caps.GL_ARB_seamless_cube_map);
            this.println("GL_ARB_separate_shader_objects: " + caps.GL_ARB_separate_shader_objects);
            this.println("GL_ARB_shader_atomic_counters: " + caps.GL_ARB_shader_atomic_counters);
            this.println("GL_ARB_shader_bit_encoding: " + caps.GL_ARB_shader_bit_encoding);
            this.println("GL_ARB_shader_image_load_store: " + caps.GL_ARB_shader_image_load_store);
            this.println("GL_ARB_shader_objects: " + caps.GL_ARB_shader_objects);
            this.println("GL_ARB_shader_precision: " + caps.GL_ARB_shader_precision);
            this.println("GL_ARB_shader_stencil_export: " + caps.GL_ARB_shader_stencil_export);
            this.println("GL_ARB_shader_subroutine: " + caps.GL_ARB_shader_subroutine);
            this.println("GL_ARB_shader_texture_lod: " + caps.GL_ARB_shader_texture_lod);
            this.println("GL_ARB_shading_language_100: " + caps.GL_ARB_shading_language_100);
            this.println("GL_ARB_shading_language_420pack: " + caps.GL_ARB_shading_language_420pack);
            this.println("GL_ARB_shading_language_include: " + caps.GL_ARB_shading_language_include);
            this.println("GL_ARB_shading_language_packing: " + caps.GL_ARB_shading_language_packing);
            this.println("GL_ARB_shadow: " + caps.GL_ARB_shadow);
            this.println("GL_ARB_shadow_ambient: " + caps.GL_ARB_shadow_ambient);
            this.println("GL_ARB_sync: " + caps.GL_ARB_sync);
            this.println("GL_ARB_tessellation_shader: " + caps.GL_ARB_tessellation_shader);
            this.println("GL_ARB_texture_border_clamp: " + caps.GL_ARB_texture_border_clamp);
            this.println("GL_ARB_texture_buffer_object: " + caps.GL_ARB_texture_buffer_object);
            this.println("GL_ARB_texture_buffer_object_rgb32: " + caps.GL_ARB_texture_buffer_object_rgb32);
            this.println("GL_ARB_texture_compression: " + caps.GL_ARB_texture_compression);
            this.println("GL_ARB_texture_compression_bptc: " + caps.GL_ARB_texture_compression_bptc);
            this.println("GL_ARB_texture_compression_rgtc: " + caps.GL_ARB_texture_compression_rgtc);
            this.println("GL_ARB_texture_cube_map: " + caps.GL_ARB_texture_cube_map);
            this.println("GL_ARB_texture_cube_map_array: " + caps.GL_ARB_texture_cube_map_array);
            this.println("GL_ARB_texture_env_add: " + caps.GL_ARB_texture_env_add);
            this.println("GL_ARB_texture_env_combine: " + caps.GL_ARB_texture_env_combine);
            this.println("GL_ARB_texture_env_crossbar: " + caps.GL_ARB_texture_env_crossbar);
            this.println("GL_ARB_texture_env_dot3: " + caps.GL_ARB_texture_env_dot3);
            this.println("GL_ARB_texture_float: " + caps.GL_ARB_texture_float);
            this.println("GL_ARB_texture_gather: " + caps.GL_ARB_texture_gather);
            this.println("GL_ARB_texture_mirrored_repeat: " + caps.GL_ARB_texture_mirrored_repeat);
            this.println("GL_ARB_texture_multisample: " + caps.GL_ARB_texture_multisample);
            this.println("GL_ARB_texture_non_power_of_two: " + caps.GL_ARB_texture_non_power_of_two);
            this.println("GL_ARB_texture_query_lod: " + caps.GL_ARB_texture_query_lod);
            this.println("GL_ARB_texture_rectangle: " + caps.GL_ARB_texture_rectangle);
            this.println("GL_ARB_texture_rg: " + caps.GL_ARB_texture_rg);
            this.println("GL_ARB_texture_rgb10_a2ui: " + caps.GL_ARB_texture_rgb10_a2ui);
            this.println("GL_ARB_texture_storage: " + caps.GL_ARB_texture_storage);
            this.println("GL_ARB_texture_swizzle: " + caps.GL_ARB_texture_swizzle);
            this.println("GL_ARB_timer_query: " + caps.GL_ARB_timer_query);
            this.println("GL_ARB_transform_feedback_instanced: " + caps.GL_ARB_transform_feedback_instanced);
            this.println("GL_ARB_transform_feedback2: " + caps.GL_ARB_transform_feedback2);
            this.println("GL_ARB_transform_feedback3: " + caps.GL_ARB_transform_feedback3);
            this.println("GL_ARB_transpose_matrix: " + caps.GL_ARB_transpose_matrix);
            this.println("GL_ARB_uniform_buffer_object: " + caps.GL_ARB_uniform_buffer_object);
            this.println("GL_ARB_vertex_array_bgra: " + caps.GL_ARB_vertex_array_bgra);
            this.println("GL_ARB_vertex_array_object: " + caps.GL_ARB_vertex_array_object);
            this.println("GL_ARB_vertex_attrib_64bit: " + caps.GL_ARB_vertex_attrib_64bit);
            this.println("GL_ARB_vertex_blend: " + caps.GL_ARB_vertex_blend);
            this.println("GL_ARB_vertex_buffer_object: " + caps.GL_ARB_vertex_buffer_object);
            this.println("GL_ARB_vertex_program: " + caps.GL_ARB_vertex_program);
            this.println("GL_ARB_vertex_shader: " + caps.GL_ARB_vertex_shader);
            this.println("GL_ARB_vertex_type_2_10_10_10_rev: " + caps.GL_ARB_vertex_type_2_10_10_10_rev);
            this.println("GL_ARB_viewport_array: " + caps.GL_ARB_viewport_array);
            this.println("GL_ARB_window_pos: " + caps.GL_ARB_window_pos);
            this.println();

            // ATI flags. As in the other groups, a field absent from the linked LWJGL build would
            // stop the whole dump here rather than print a false value.
            this.println("GL_ATI_draw_buffers: " + caps.GL_ATI_draw_buffers);
            this.println("GL_ATI_element_array: " + caps.GL_ATI_element_array);
            this.println("GL_ATI_envmap_bumpmap: " + caps.GL_ATI_envmap_bumpmap);
            this.println("GL_ATI_fragment_shader: " + caps.GL_ATI_fragment_shader);
            this.println("GL_ATI_map_object_buffer: " + caps.GL_ATI_map_object_buffer);
            this.println("GL_ATI_meminfo: " + caps.GL_ATI_meminfo);
            this.println("GL_ATI_pn_triangles: " + caps.GL_ATI_pn_triangles);
            this.println("GL_ATI_separate_stencil: " + caps.GL_ATI_separate_stencil);
            this.println("GL_ATI_shader_texture_lod: " + caps.GL_ATI_shader_texture_lod);
            this.println("GL_ATI_text_fragment_shader: " + caps.GL_ATI_text_fragment_shader);
            this.println("GL_ATI_texture_compression_3dc: " + caps.GL_ATI_texture_compression_3dc);
            this.println("GL_ATI_texture_env_combine3: " + caps.GL_ATI_texture_env_combine3);
            this.println("GL_ATI_texture_float: " + caps.GL_ATI_texture_float);
            this.println("GL_ATI_texture_mirror_once: " + caps.GL_ATI_texture_mirror_once);
            this.println("GL_ATI_vertex_array_object: " + caps.GL_ATI_vertex_array_object);
            this.println("GL_ATI_vertex_attrib_array_object: " + caps.GL_ATI_vertex_attrib_array_object);
            this.println("GL_ATI_vertex_streams: " + caps.GL_ATI_vertex_streams);
            this.println();

            // EXT flags. Several of them duplicate ARB entries above under another prefix, and
            // each is printed independently, so the two can differ on the same machine.
            this.println("GL_EXT_abgr: " + caps.GL_EXT_abgr);
            this.println("GL_EXT_bgra: " + caps.GL_EXT_bgra);
            this.println("GL_EXT_bindable_uniform: " + caps.GL_EXT_bindable_uniform);
            this.println("GL_EXT_blend_color: " + caps.GL_EXT_blend_color);
            this.println("GL_EXT_blend_equation_separate: " + caps.GL_EXT_blend_equation_separate);
            this.println("GL_EXT_blend_func_separate: " + caps.GL_EXT_blend_func_separate);
            this.println("GL_EXT_blend_minmax: " + caps.GL_EXT_blend_minmax);
            this.println("GL_EXT_blend_subtract: " + caps.GL_EXT_blend_subtract);
            this.println("GL_EXT_Cg_shader: " + caps.GL_EXT_Cg_shader);
            this.println("GL_EXT_compiled_vertex_array: " + caps.GL_EXT_compiled_vertex_array);
            this.println("GL_EXT_depth_bounds_test: " + caps.GL_EXT_depth_bounds_test);
            this.println("GL_EXT_direct_state_access: " + caps.GL_EXT_direct_state_access);
            this.println("GL_EXT_draw_buffers2: " + caps.GL_EXT_draw_buffers2);
            this.println("GL_EXT_draw_instanced: " + caps.GL_EXT_draw_instanced);
            this.println("GL_EXT_draw_range_elements: " + caps.GL_EXT_draw_range_elements);
            this.println("GL_EXT_fog_coord: " + caps.GL_EXT_fog_coord);
            this.println("GL_EXT_framebuffer_blit: " + caps.GL_EXT_framebuffer_blit);
            this.println("GL_EXT_framebuffer_multisample: " + caps.GL_EXT_framebuffer_multisample);
            this.println("GL_EXT_framebuffer_multisample_blit_scaled: " + caps.GL_EXT_framebuffer_multisample_blit_scaled);
            this.println("GL_EXT_framebuffer_object: " + caps.GL_EXT_framebuffer_object);
            this.println("GL_EXT_framebuffer_sRGB: " + caps.GL_EXT_framebuffer_sRGB);
            this.println("GL_EXT_geometry_shader4: " + caps.GL_EXT_geometry_shader4);
            this.println("GL_EXT_gpu_program_parameters: " + caps.GL_EXT_gpu_program_parameters);
            this.println("GL_EXT_gpu_shader4: " + caps.GL_EXT_gpu_shader4);
            this.println("GL_EXT_multi_draw_arrays: " + caps.GL_EXT_multi_draw_arrays);
            this.println("GL_EXT_packed_depth_stencil: " + caps.GL_EXT_packed_depth_stencil);
            this.println("GL_EXT_packed_float: " + caps.GL_EXT_packed_float);
            this.println("GL_EXT_packed_pixels: " + caps.GL_EXT_packed_pixels);
            this.println("GL_EXT_paletted_texture: " + caps.GL_EXT_paletted_texture);
            this.println("GL_EXT_pixel_buffer_object: " + caps.GL_EXT_pixel_buffer_object);
            this.println("GL_EXT_point_parameters: " + caps.GL_EXT_point_parameters);
            this.println("GL_EXT_provoking_vertex: " + caps.GL_EXT_provoking_vertex);
            this.println("GL_EXT_rescale_normal: " + caps.GL_EXT_rescale_normal);
            this.println("GL_EXT_secondary_color: " + caps.GL_EXT_secondary_color);
            this.println("GL_EXT_separate_shader_objects: " + caps.GL_EXT_separate_shader_objects);
            this.println("GL_EXT_separate_specular_color: " + caps.GL_EXT_separate_specular_color);
            this.println("GL_EXT_shader_image_load_store: " + caps.GL_EXT_shader_image_load_store);
            this.println("GL_EXT_shadow_funcs: " + caps.GL_EXT_shadow_funcs);
            this.println("GL_EXT_shared_texture_palette: " + caps.GL_EXT_shared_texture_palette);
            this.println("GL_EXT_stencil_clear_tag: " + caps.GL_EXT_stencil_clear_tag);
            this.println("GL_EXT_stencil_two_side: " + caps.GL_EXT_stencil_two_side);
            this.println("GL_EXT_stencil_wrap: " + caps.GL_EXT_stencil_wrap);
            this.println("GL_EXT_texture_3d: " + caps.GL_EXT_texture_3d);
            this.println("GL_EXT_texture_array: " + caps.GL_EXT_texture_array);
            this.println("GL_EXT_texture_buffer_object: " + caps.GL_EXT_texture_buffer_object);
            this.println("GL_EXT_texture_compression_latc: " + caps.GL_EXT_texture_compression_latc);
            this.println("GL_EXT_texture_compression_rgtc: " + caps.GL_EXT_texture_compression_rgtc);
            this.println("GL_EXT_texture_compression_s3tc: " + caps.GL_EXT_texture_compression_s3tc);
            this.println("GL_EXT_texture_env_combine: " + caps.GL_EXT_texture_env_combine);
            this.println("GL_EXT_texture_env_dot3: " + caps.GL_EXT_texture_env_dot3);
            this.println("GL_EXT_texture_filter_anisotropic: " + caps.GL_EXT_texture_filter_anisotropic);
            this.println("GL_EXT_texture_integer: " + caps.GL_EXT_texture_integer);
            this.println("GL_EXT_texture_lod_bias: " + caps.GL_EXT_texture_lod_bias);
            this.println("GL_EXT_texture_mirror_clamp: " + caps.GL_EXT_texture_mirror_clamp);
            this.println("GL_EXT_texture_rectangle: " + caps.GL_EXT_texture_rectangle);
            this.println("GL_EXT_texture_shared_exponent: " + caps.GL_EXT_texture_shared_exponent);
            this.println("GL_EXT_texture_snorm: " + caps.GL_EXT_texture_snorm);
            this.println("GL_EXT_texture_sRGB: " + caps.GL_EXT_texture_sRGB);
            this.println("GL_EXT_texture_sRGB_decode: " + caps.GL_EXT_texture_sRGB_decode);
            this.println("GL_EXT_texture_swizzle: " + caps.GL_EXT_texture_swizzle);
            this.println("GL_EXT_timer_query: " + caps.GL_EXT_timer_query);
            this.println("GL_EXT_transform_feedback: " + caps.GL_EXT_transform_feedback);
            this.println("GL_EXT_vertex_array_bgra: " + caps.GL_EXT_vertex_array_bgra);
            this.println("GL_EXT_vertex_attrib_64bit: " + caps.GL_EXT_vertex_attrib_64bit);
            this.println("GL_EXT_vertex_shader: " + caps.GL_EXT_vertex_shader);
            this.println("GL_EXT_vertex_weighting: " + caps.GL_EXT_vertex_weighting);
            this.println();

            // These three vendors contribute one flag each, so they share a single block that ends
            // in one blank line.
            this.println("GL_GREMEDY_string_marker: " + caps.GL_GREMEDY_string_marker);
            this.println("GL_HP_occlusion_test: " + caps.GL_HP_occlusion_test);
            this.println("GL_IBM_rasterpos_clip: " + caps.GL_IBM_rasterpos_clip);
            this.println();

            // NV flags, the second-largest group, printed in the same fixed order on every run.
            this.println("GL_NV_blend_square: " + caps.GL_NV_blend_square);
            this.println("GL_NV_conditional_render: " + caps.GL_NV_conditional_render);
            this.println("GL_NV_copy_depth_to_color: " + caps.GL_NV_copy_depth_to_color);
            this.println("GL_NV_copy_image: " + caps.GL_NV_copy_image);
            this.println("GL_NV_depth_buffer_float: " + caps.GL_NV_depth_buffer_float);
            this.println("GL_NV_depth_clamp: " + caps.GL_NV_depth_clamp);
            this.println("GL_NV_evaluators: " + caps.GL_NV_evaluators);
            this.println("GL_NV_explicit_multisample: " + caps.GL_NV_explicit_multisample);
            this.println("GL_NV_fence: " + caps.GL_NV_fence);
            this.println("GL_NV_float_buffer: " + caps.GL_NV_float_buffer);
            this.println("GL_NV_fog_distance: " + caps.GL_NV_fog_distance);
            this.println("GL_NV_fragment_program: " + caps.GL_NV_fragment_program);
            this.println("GL_NV_fragment_program_option: " + caps.GL_NV_fragment_program_option);
            this.println("GL_NV_fragment_program2: " + caps.GL_NV_fragment_program2);
            this.println("GL_NV_fragment_program4: " + caps.GL_NV_fragment_program4);
            this.println("GL_NV_framebuffer_multisample_coverage: " + caps.GL_NV_framebuffer_multisample_coverage);
            this.println("GL_NV_geometry_program4: " + caps.GL_NV_geometry_program4);
            this.println("GL_NV_geometry_shader4: " + caps.GL_NV_geometry_shader4);
            this.println("GL_NV_gpu_program4: " + caps.GL_NV_gpu_program4);
            this.println("GL_NV_gpu_program5: " + caps.GL_NV_gpu_program5);
            this.println("GL_NV_gpu_shader5: " + caps.GL_NV_gpu_shader5);
            this.println("GL_NV_half_float: " + caps.GL_NV_half_float);
            this.println("GL_NV_light_max_exponent: " + caps.GL_NV_light_max_exponent);
            this.println("GL_NV_multisample_coverage: " + caps.GL_NV_multisample_coverage);
            this.println("GL_NV_multisample_filter_hint: " + caps.GL_NV_multisample_filter_hint);
            this.println("GL_NV_occlusion_query: " + caps.GL_NV_occlusion_query);
            this.println("GL_NV_packed_depth_stencil: " + caps.GL_NV_packed_depth_stencil);
            this.println("GL_NV_parameter_buffer_object: " + caps.GL_NV_parameter_buffer_object);
            this.println("GL_NV_parameter_buffer_object2: " + caps.GL_NV_parameter_buffer_object2);
            this.println("GL_NV_path_rendering: " + caps.GL_NV_path_rendering);
            this.println("GL_NV_pixel_data_range: " + caps.GL_NV_pixel_data_range);
            this.println("GL_NV_point_sprite: " + caps.GL_NV_point_sprite);
            this.println("GL_NV_present_video: " + caps.GL_NV_present_video);
            this.println("GL_NV_primitive_restart: " + caps.GL_NV_primitive_restart);
            this.println("GL_NV_register_combiners: " + caps.GL_NV_register_combiners);
            this.println("GL_NV_register_combiners2: " + caps.GL_NV_register_combiners2);
            this.println("GL_NV_shader_buffer_load: " + caps.GL_NV_shader_buffer_load);
            this.println("GL_NV_shader_buffer_store: " + caps.GL_NV_shader_buffer_store);
            this.println("GL_NV_tessellation_program5: " + caps.GL_NV_tessellation_program5);
            this.println("GL_NV_texgen_reflection: " + caps.GL_NV_texgen_reflection);
            this.println("GL_NV_texture_barrier: " + caps.GL_NV_texture_barrier);
            this.println("GL_NV_texture_compression_vtc: " + caps.GL_NV_texture_compression_vtc);
            this.println("GL_NV_texture_env_combine4: " + caps.GL_NV_texture_env_combine4);
            this.println("GL_NV_texture_expand_normal: " + caps.GL_NV_texture_expand_normal);
            this.println("GL_NV_texture_multisample: " + caps.GL_NV_texture_multisample);
            this.println("GL_NV_texture_rectangle: " + caps.GL_NV_texture_rectangle);
            this.println("GL_NV_texture_shader: " + caps.GL_NV_texture_shader);
            this.println("GL_NV_texture_shader2: " + caps.GL_NV_texture_shader2);
            this.println("GL_NV_texture_shader3: " + caps.GL_NV_texture_shader3);
            this.println("GL_NV_transform_feedback: " + caps.GL_NV_transform_feedback);
            this.println("GL_NV_transform_feedback2: " + caps.GL_NV_transform_feedback2);
            this.println("GL_NV_vertex_array_range: " + caps.GL_NV_vertex_array_range);
            this.println("GL_NV_vertex_array_range2: " + caps.GL_NV_vertex_array_range2);
            this.println("GL_NV_vertex_attrib_integer_64bit: " + caps.GL_NV_vertex_attrib_integer_64bit);
            this.println("GL_NV_vertex_buffer_unified_memory: " + caps.GL_NV_vertex_buffer_unified_memory);
            this.println("GL_NV_vertex_program: " + caps.GL_NV_vertex_program);
            this.println("GL_NV_vertex_program1_1: " + caps.GL_NV_vertex_program1_1);
            this.println("GL_NV_vertex_program2: " + caps.GL_NV_vertex_program2);
            this.println("GL_NV_vertex_program2_option: " + caps.GL_NV_vertex_program2_option);
            this.println("GL_NV_vertex_program3: " + caps.GL_NV_vertex_program3);
            this.println("GL_NV_vertex_program4: " + caps.GL_NV_vertex_program4);
            this.println("GL_NV_video_capture: " + caps.GL_NV_video_capture);
            this.println();

            // NVX, SGIS and SUN flags share one final extension block before the core version
            // list.
            this.println("GL_NVX_gpu_memory_info: " + caps.GL_NVX_gpu_memory_info);
            this.println("GL_SGIS_generate_mipmap: " + caps.GL_SGIS_generate_mipmap);
            this.println("GL_SGIS_texture_lod: " + caps.GL_SGIS_texture_lod);
            this.println("GL_SUN_slice_accum: " + caps.GL_SUN_slice_accum);
            this.println();

            // Core version flags follow the extensions. The highest line reading true shows the GL
            // version LWJGL detected for the context. Versions newer than 4.2 have no line here.
            this.println("OpenGL11: " + caps.OpenGL11);
            this.println("OpenGL12: " + caps.OpenGL12);
            this.println("OpenGL13: " + caps.OpenGL13);
            this.println("OpenGL14: " + caps.OpenGL14);
            this.println("OpenGL15: " + caps.OpenGL15);
            this.println("OpenGL20: " + caps.OpenGL20);
            this.println("OpenGL21: " + caps.OpenGL21);
            this.println("OpenGL30: " + caps.OpenGL30);
            this.println("OpenGL31: " + caps.OpenGL31);
            this.println("OpenGL32: " + caps.OpenGL32);
            this.println("OpenGL33: " + caps.OpenGL33);
            this.println("OpenGL40: " + caps.OpenGL40);
            this.println("OpenGL41: " + caps.OpenGL41);
            this.println("OpenGL42: " + caps.OpenGL42);
        }

        // The cursor section sits outside the if/else, so it prints whether or not caps was null.
        this.println("====== Cursor Information Dump ======");
        // Cursor.getCapabilities returns a bit mask. The masks 1, 2 and 4 below each test a single
        // bit, printed under the label beside it.
        int cursorCaps = Cursor.getCapabilities();

        // Integer.toHexString prints the mask without a 0x prefix. A mask of 3 prints "3" and the
        // next three lines read true, true, false; a mask of 7 prints "7" and all three read true.
        this.println("Cursor.getCapabilities: " + Integer.toHexString(cursorCaps));
        this.println("CURSOR_ONE_BIT_TRANSPARENCY: " + ((cursorCaps & 1) == 1));
        this.println("CURSOR_8_BIT_ALPHA: " + ((cursorCaps & 2) == 2));
        this.println("CURSOR_ANIMATION: " + ((cursorCaps & 4) == 4));

        // Minimum and maximum cursor sizes are queried only when the mask is positive. With a mask
        // of 0, the section ends right after the three flag lines.
        if(cursorCaps > 0) {
            this.println("getMinCursorSize: " + Cursor.getMinCursorSize());
            this.println("getMaxCursorSize: " + Cursor.getMaxCursorSize());
        }

        // Closing rule line. Unlike dumpLwjglInformation, no blank line follows it.
        this.println("====================================");
    }
}
