/*
 * Loads the symbol table from an image file given as the first argument, or from the default
 * output path. It then prints the class, method and string counts, the type table and statics
 * bounds read through ImageLayout, and the value of an undefined symbol. Last, it prints the host
 * address and BT4 statics bounds of a fresh ImageBuffer and frees it.
 */
import java.io.File;

import SOAR2R.linker.symbols.Symbols;
import SOAR2R.linker.symbols.access.SymbolAccess;
import ist.microjvm.image.ImageBuffer;
import ist.microjvm.image.ImageLayout;

/**
 * Prints a few layout values of an image written by the soar task. Run after the README's start:
 * {@code java -cp target/classes example/layout/LayoutExample.java example/out/app}
 */
public class LayoutExample {
    public static void main(String[] args) throws Exception {
        // Replaces the process-wide symbol table, so every later read sees this image; a missing
        // or non-image file throws IOException out of main.
        SymbolAccess.load(new File(args.length > 0 ? args[0] : "example/out/app"));
        ImageLayout layout = new ImageLayout();
        System.out.println("classes " + layout.getClassCount() + ", methods " + layout.getMethodCount()
                + ", strings " + layout.getStringCount());
        System.out.println("type table " + layout.getTableStart() + ".." + layout.getTableEnd()
                + " (" + layout.getTableSize() + " bytes)");
        System.out.println("statics BT4 " + layout.getBt4Start() + ".." + layout.getBt4End()
                + ", Ref " + layout.getRefStart() + ".." + layout.getRefEnd());
        // A name the image does not define reads 0 rather than failing, because Symbol.value falls
        // back to 0 when no entry exists.
        System.out.println("unknown symbol reads " + Symbols.valueOf(SymbolAccess.lookup("_java_no_such_symbol")));

        ImageBuffer buffer = new ImageBuffer();
        System.out.println("buffer of " + buffer.data.length + " bytes at " + buffer.toAddress(0)
                + ", its BT4 statics at " + buffer.getBt4Start() + ".." + buffer.getBt4End());
        buffer.free();
    }
}
