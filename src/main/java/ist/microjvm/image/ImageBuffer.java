/*
 * Computes runtime layout addresses relative to a byte array the instance owns, instead of
 * treating symbol values as absolute. The constructor sizes that array from two buffer symbols and
 * registers the instance. Each address getter then adds the array's current location, from
 * SymbolAccess.locate, to a symbol value used as an offset. Sizes and alignment are read
 * unchanged, and free() hands the array back through SymbolAccess.release.
 */
package ist.microjvm.image;

import SOAR2R.linker.symbols.Symbol;
import SOAR2R.linker.symbols.Symbols;
import SOAR2R.linker.symbols.access.SymbolAccess;

import ist.microjvm.RuntimeLayout;
import ist.microjvm.refs.Cursor;

/**
 * Layout whose statics and cursors are addressed relative to its own byte buffer.
 */
public class ImageBuffer extends ImageLayout implements RuntimeLayout {	
	
    /**
     * Resolved by name once, at class initialization; their values are used as offsets into data,
     * not as addresses.
     */
    private static final Symbol bt1StartMarker = SymbolAccess.lookup("_java_statics_BT1_start");
	private static final Symbol bt1EndMarker = SymbolAccess.lookup("_java_statics_BT1_end");
	private static final Symbol bt2StartMarker = SymbolAccess.lookup("_java_statics_BT2_start");
	private static final Symbol bt2EndMarker = SymbolAccess.lookup("_java_statics_BT2_end");
	private static final Symbol bt4StartMarker = SymbolAccess.lookup("_java_statics_BT4_start");
	private static final Symbol bt4EndMarker = SymbolAccess.lookup("_java_statics_BT4_end");
	private static final Symbol bt8StartMarker = SymbolAccess.lookup("_java_statics_BT8_start");
	private static final Symbol bt8EndMarker = SymbolAccess.lookup("_java_statics_BT8_end");
	private static final Symbol refStartMarker = SymbolAccess.lookup("_java_statics_Ref_start");
	private static final Symbol refEndMarker = SymbolAccess.lookup("_java_statics_Ref_end");
    
    /**
     * Base for every offset below; null once free() has run.
     */
    public byte[] data;
    
    public ImageBuffer() {
	// Sized to cover the region between the two buffer symbols.
	data = new byte[Symbols.valueOf(RuntimeLayout.BUFFER_END) - Symbols.valueOf(RuntimeLayout.BUFFER_START)];
	ImageRegistry.register(this);
}
	
	/**
	 * Each address getter re-locates data on every call rather than caching a base, so the result
	 * follows the buffer's location at call time; with data at 4096 and a marker value of 64 this
	 * returns 4160.
	 */
	@Override
	public int getBt1Start() {
		return SymbolAccess.locate(data).address() + Symbols.valueOf(bt1StartMarker);
	}
	
	@Override
	public int getBt1End() {
		return SymbolAccess.locate(data).address() + Symbols.valueOf(bt1EndMarker);
	}
	
	@Override
	public int getBt2Start() {
		return SymbolAccess.locate(data).address() + Symbols.valueOf(bt2StartMarker);
	}
	
	@Override
	public int getBt2End() {
		return SymbolAccess.locate(data).address() + Symbols.valueOf(bt2EndMarker);
	}
	
	@Override
	public int getBt4Start() {
		return SymbolAccess.locate(data).address() + Symbols.valueOf(bt4StartMarker);
	}
	
	@Override
	public int getBt4End() {
		return SymbolAccess.locate(data).address() + Symbols.valueOf(bt4EndMarker);
	}
	
	@Override
	public int getBt8Start() {
		return SymbolAccess.locate(data).address() + Symbols.valueOf(bt8StartMarker);
	}
	
	@Override
	public int getBt8End() {
		return SymbolAccess.locate(data).address() + Symbols.valueOf(bt8EndMarker);
	}
	
	@Override
	public int getRefStart() {
		return SymbolAccess.locate(data).address()+ Symbols.valueOf(refStartMarker);
	}
	
	@Override
	public int getRefEnd() {
		return SymbolAccess.locate(data).address() + Symbols.valueOf(refEndMarker);
	}
	
	@Override
	public int getHeaderStart() {
		return SymbolAccess.locate(data).address() + Symbols.valueOf(RuntimeLayout.HEADER_START);
	}
	
	@Override
	public int getHeaderEnd() {
		return SymbolAccess.locate(data).address() + Symbols.valueOf(RuntimeLayout.HEADER_END);
	}
	
	/**
	 * Builds a new Cursor on each call from the buffer-relative address.
	 */
	@Override
	public Cursor getDataCursor() {
		return new Cursor(SymbolAccess.locate(data).address() + Symbols.valueOf(RuntimeLayout.DATA_CURSOR));
	}
	
	@Override
	public Cursor getStaticsCursor() {
		return new Cursor(SymbolAccess.locate(data).address() + Symbols.valueOf(RuntimeLayout.STATICS_CURSOR));
	}

	/**
	 * A plain number, so no buffer base is added, as with the reserved and trailer sizes.
	 */
	@Override
	public int getAlignment() {
		return Symbols.valueOf(RuntimeLayout.ALIGNMENT);
	}
	
	/**
	 * Overrides the parent's identity mapping: an offset of 16 becomes base + 16.
	 */
	@Override
	public int toAddress(int value) {
		return SymbolAccess.locate(data).address() + value;
	}
	
	@Override
	public Cursor getConstantCursor() {
		return new Cursor(SymbolAccess.locate(data).address() + Symbols.valueOf(RuntimeLayout.CONSTANT_CURSOR));
	}
	@Override
	public void free() {
		// The null check makes a repeated free() do nothing instead of releasing twice.
		if (data != null) {
			SymbolAccess.release(data);
			data = null;
		}
	}

	/**
	 * Not overrides; each getPadding method returns a constant 0.
	 */
	public int getPadding1() {
		return 0;
	}

	public int getPadding2() {
		return 0;
	}

	public int getPadding3() {
		return 0;
	}

	public int getPadding4() {
		return 0;
	}

	public int getPadding5() {
		return 0;
	}

	public int getPadding6() {
		return 0;
	}

	public int getPadding7() {
		return 0;
	}

	public int getPadding8() {
		return 0;
	}

	public int getPadding9() {
		return 0;
	}

	public int getReservedSize() {
		return Symbols.valueOf(RuntimeLayout.RESERVED_SIZE);
	}

	public int getTrailerSize() {
		return Symbols.valueOf(RuntimeLayout.TRAILER_SIZE);
	}

	/**
	 * Overrides the symbol-backed parent values, so this layout reports 0 for both extras.
	 */
	@Override
	public int getExtraA() {
		return 0;
	}

	@Override
	public int getExtraB() {
		return 0;
	}

}
