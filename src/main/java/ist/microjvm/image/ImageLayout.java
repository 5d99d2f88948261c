/*
 * Answers runtime layout queries by reading linker symbols through Symbols. Most getters return
 * the value of a layout constant, some return a section's start, end or size, and some wrap the
 * number in a reference type such as Cursor, TableRef or MethodRef. Every call reads the symbols
 * again and the class keeps no state, so free() has nothing to release. Results are treated as
 * absolute, which is why toAddress returns its argument unchanged. ImageBuffer extends this class
 * and overrides the statics, header, cursor and toAddress getters to work relative to its own
 * buffer.
 */
package ist.microjvm.image;

import SOAR2R.linker.memory.MemoryAddress;
import SOAR2R.linker.symbols.Address;
import SOAR2R.linker.symbols.Symbols;
import SOAR2R.linker.symbols.access.SymbolAccess;

import com.fenreren.vm.heap.objects.HeapHandle;
import com.fenreren.vm.methods.MethodRef;

import ist.microjvm.RuntimeLayout;
import ist.microjvm.refs.Cursor;
import ist.microjvm.refs.DescriptorRef;
import ist.microjvm.refs.NameRef;
import ist.microjvm.structs.BlockRef;
import ist.microjvm.structs.SegmentRef;
import ist.microjvm.structs.TableRef;
import ist.microjvm.types.TypeRef;

/**
 * Declares no fields; constants such as HEADER_SIZE are used unqualified because they are
 * inherited.
 */
public class ImageLayout extends LayoutBase implements RuntimeLayout {
	/**
	 * Empty because no buffer is owned; ImageBuffer overrides it to release its array.
	 */
	@Override
	public void free() {
	}
	/**
	 * Counts and sizes read the symbol's value directly and are not cached, so each call queries
	 * Symbols again.
	 */
	@Override
	public int getHeaderSize() {
		return Symbols.valueOf(HEADER_SIZE);
	}
	@Override
	public int getStackSize() {
		return Symbols.valueOf(STACK_SIZE);
	}
	@Override
	public int getLocalsCount() {
		return Symbols.valueOf(LOCALS_COUNT);
	}
	@Override
	public int getConstantPoolSize() {
		return Symbols.valueOf(CONSTANT_POOL_SIZE);
	}
	@Override
	public int getFieldCount() {
		return Symbols.valueOf(FIELD_COUNT);
	}
	@Override
	public int getMethodCount() {
		return Symbols.valueOf(METHOD_COUNT);
	}
	@Override
	public int getClassCount() {
		return Symbols.valueOf(CLASS_COUNT);
	}
	@Override
	public int getStringCount() {
		return Symbols.valueOf(STRING_COUNT);
	}
	@Override
	public int getArrayCount() {
		return Symbols.valueOf(ARRAY_COUNT);
	}
	@Override
	public int getNativeCount() {
		return Symbols.valueOf(NATIVE_COUNT);
	}
	@Override
	public int getInterfaceCount() {
		return Symbols.valueOf(INTERFACE_COUNT);
	}
	@Override
	public int getExceptionCount() {
		return Symbols.valueOf(EXCEPTION_COUNT);
	}
	@Override
	public int getAttributeCount() {
		return Symbols.valueOf(ATTRIBUTE_COUNT);
	}
	/**
	 * Takes the size of CODE_SECTION minus one rather than a symbol value: a size of 100 gives 99,
	 * and an empty section gives -1.
	 */
	@Override
	public int getCodeLength() {
		return Symbols.sizeOf(CODE_SECTION) - 1;
	}
	/**
	 * BT bounds are the start and end of each section itself, whereas ImageBuffer derives them
	 * from named marker symbols plus its buffer address.
	 */
	@Override
	public int getBt1Start() {
		return Symbols.startOf(BT1_SECTION);
	}
	@Override
	public int getBt1End() {
		return Symbols.endOf(BT1_SECTION);
	}
	@Override
	public int getBt2Start() {
		return Symbols.startOf(BT2_SECTION);
	}
	@Override
	public int getBt2End() {
		return Symbols.endOf(BT2_SECTION);
	}
	@Override
	public int getBt4Start() {
		return Symbols.startOf(BT4_SECTION);
	}
	@Override
	public int getBt4End() {
		return Symbols.endOf(BT4_SECTION);
	}
	@Override
	public int getBt8Start() {
		return Symbols.startOf(BT8_SECTION);
	}
	@Override
	public int getBt8End() {
		return Symbols.endOf(BT8_SECTION);
	}
	/**
	 * Unlike the BT bounds, the reference statics bounds are plain symbol values.
	 */
	@Override
	public int getRefStart() {
		return Symbols.valueOf(REF_START);
	}
	@Override
	public int getRefEnd() {
		return Symbols.valueOf(REF_END);
	}
	/**
	 * Returned as stored; no getter here adds it to another value.
	 */
	@Override
	public int getBaseOffset() {
		return Symbols.valueOf(BASE_OFFSET);
	}
	/**
	 * Getters that return a wrapper type such as SegmentRef, TableRef, NameRef or DescriptorRef
	 * build a new object on every call, so two calls never return the same object.
	 */
	@Override
	public SegmentRef getSegmentA() {
		return new SegmentRef(Symbols.valueOf(SEGMENT_A));
	}
	@Override
	public int getSegmentB(){
		return Symbols.valueOf(SEGMENT_B);
	}
	@Override
	public int getSegmentC() {
		return Symbols.valueOf(SEGMENT_C);
	}
	@Override
	public int getSegmentD() {
		return Symbols.valueOf(SEGMENT_D);
	}
	@Override
	public int getSegmentE() {
		return Symbols.valueOf(SEGMENT_E);
	}
	@Override
	public int getHeaderStart() {
		return Symbols.valueOf(HEADER_START);
	}
	@Override
	public int getHeaderEnd() {
		return Symbols.valueOf(HEADER_END);
	}
	
	/**
	 * Wraps the raw STATICS_CURSOR value; ImageBuffer offsets it by its buffer location instead.
	 */
	@Override
	public Cursor getStaticsCursor() {
		return new Cursor(Symbols.valueOf(STATICS_CURSOR));
	}
	@Override
	public int getAlignment() {
		return Symbols.valueOf(ALIGNMENT);
	}
	/**
	 * EXTRA_A and EXTRA_B come from symbols here, while ImageBuffer returns 0 for both.
	 */
	@Override
	public int getExtraA() {
		return Symbols.valueOf(EXTRA_A);
	}
	@Override
	public int getExtraB() {
		return Symbols.valueOf(EXTRA_B);
	}
	@Override
	public int getRecordCount() {
		return Symbols.valueOf(RECORD_COUNT);
	}
	@Override
	public TableRef getRecordBase() {
		return new TableRef(Symbols.valueOf(RECORD_BASE));
	}
	@Override
	public int getTableStart() {
		return Symbols.valueOf(TABLE_START);
	}
	@Override
	public int getTableEnd() {
		return Symbols.valueOf(TABLE_END);
	}
	@Override
	public int getTableSize() {
		return Symbols.valueOf(TABLE_SIZE);
	}
	@Override
	public int getPoolStart() {
		return Symbols.valueOf(POOL_START);
	}
	@Override
	public int getPoolEnd() {
		return Symbols.valueOf(POOL_END);
	}
	@Override
	public int getPoolSize() {
		return Symbols.valueOf(POOL_SIZE);
	}
	@Override
	public TableRef getIndexBase() {
		return new TableRef(Symbols.valueOf(INDEX_BASE));
	}
	@Override
	public TableRef getIndexEnd() {
		return new TableRef(Symbols.valueOf(INDEX_END));
	}
	@Override
	public int getSlotA() {
		return Symbols.valueOf(SLOT_A);
	}
	@Override
	public int getSlotB() {
		return Symbols.valueOf(SLOT_B);
	}
	@Override
	public int getSlotC() {
		return Symbols.valueOf(SLOT_C);
	}
	@Override
	public int getSlotD(){
		return Symbols.valueOf(SLOT_D);
	}
	@Override
	public int getSlotE(){
		return Symbols.valueOf(SLOT_E);
	}
	@Override
	public int getSlotF() {
		return Symbols.valueOf(SLOT_F);
	}
	@Override
	public int getSlotG() {
		return Symbols.valueOf(SLOT_G);
	}
	@Override
	public int getSlotH() {
		return Symbols.valueOf(SLOT_H);
	}
	@Override
	public int getSlotI() {
		return Symbols.valueOf(SLOT_I);
	}
	@Override
	public int getSlotJ() {
		return Symbols.valueOf(SLOT_J);
	}
	@Override
	public int getSlotK() {
		return Symbols.valueOf(SLOT_K);
	}
	/**
	 * The name cursor and name end both come back as new NameRef objects over their raw symbol
	 * values.
	 */
	@Override
	public NameRef getNameCursor() {
		return new NameRef(Symbols.valueOf(NAME_CURSOR));
	}
	@Override
	public NameRef getNameEnd() {
		return new NameRef(Symbols.valueOf(NAME_END));
	}
	@Override
	public int getSignatureStart() {
		return Symbols.valueOf(SIGNATURE_START);
	}
	@Override
	public int getSignatureEnd() {
		return Symbols.valueOf(SIGNATURE_END);
	}
	@Override
	public DescriptorRef getDescriptorA() {
		return new DescriptorRef(Symbols.valueOf(DESCRIPTOR_A));
	}
	@Override
	public DescriptorRef getDescriptorB() {
		return new DescriptorRef(Symbols.valueOf(DESCRIPTOR_B));
	}
	@Override
	public DescriptorRef getDescriptorC() {
		return new DescriptorRef(Symbols.valueOf(DESCRIPTOR_C));
	}
	@Override
	public int getBlockA() {
		return Symbols.valueOf(BLOCK_A);
	}
	@Override
	public int getBlockB() {
		return Symbols.valueOf(BLOCK_B);
	}
	@Override
	public int getBlockC() {
		return Symbols.valueOf(BLOCK_C);
	}
	@Override
	public int getBlockD() {
		return Symbols.valueOf(BLOCK_D);
	}
	/**
	 * Among the A to R blocks only BLOCK_E is wrapped, as a BlockRef; M and N come back as
	 * MemoryAddress objects and the rest as plain ints.
	 */
	@Override
	public BlockRef getBlockE() {
		return new BlockRef(Symbols.valueOf(BLOCK_E));
	}
	@Override
	public int getBlockF() {
		return Symbols.valueOf(BLOCK_F);
	}
	@Override
	public int getBlockG() {
		return Symbols.valueOf(BLOCK_G);
	}
	@Override
	public int getBlockH() {
		return Symbols.valueOf(BLOCK_H);
	}
	@Override
	public int getBlockI() {
		return Symbols.valueOf(BLOCK_I);
	}
	@Override
	public int getBlockJ() {
		return Symbols.valueOf(BLOCK_J);
	}
	@Override
	public int getBlockK() {
		return Symbols.valueOf(BLOCK_K);
	}
	@Override
	public int getBlockL() {
		return Symbols.valueOf(BLOCK_L);
	}
	@Override
	public Address getBlockM() {
		return new MemoryAddress(Symbols.valueOf(BLOCK_M));
	}
	@Override
	public Address getBlockN() {
		return new MemoryAddress(Symbols.valueOf(BLOCK_N));
	}
	@Override
	public int getBlockO() {
		return Symbols.valueOf(BLOCK_O);
	}
	@Override
	public int getBlockP() {
		return Symbols.valueOf(BLOCK_P);
	}
	@Override
	public int getBlockQ() {
		return Symbols.valueOf(BLOCK_Q);
	}
	@Override
	public int getBlockR() {
		return Symbols.valueOf(BLOCK_R);
	}
	/**
	 * This method and getLimitB subtract two from a size: a size of 10 gives 8, and a size below 2
	 * gives a negative result.
	 */
	@Override
	public int getBlockS() {
		return Symbols.sizeOf(BLOCK_S) - 2;
	}
	@Override
	public int getLimitB() {
		return Symbols.sizeOf(LIMIT_B) - 2;
	}
	@Override
	public int getOffsetA() {
		return Symbols.valueOf(OFFSET_A);
	}
	@Override
	public int getOffsetB() {
		return Symbols.valueOf(OFFSET_B);
	}
	@Override
	public int getOffsetT() {
		return Symbols.valueOf(OFFSET_T);
	}
	@Override
	public int getOffsetD() {
		return Symbols.valueOf(OFFSET_D);
	}
	@Override
	public int getOffsetE() {
		return Symbols.valueOf(OFFSET_E);
	}
	@Override
	public int getOffsetF() {
		return Symbols.valueOf(OFFSET_F);
	}
	@Override
	public int getOffsetG() {
		return Symbols.valueOf(OFFSET_G);
	}
	@Override
	public int getOffsetH() {
		return Symbols.valueOf(OFFSET_H);
	}
	@Override
	public int getOffsetI() {
		return Symbols.valueOf(OFFSET_I);
	}
	@Override
	public int getOffsetJ() {
		return Symbols.valueOf(OFFSET_J);
	}
	@Override
	public TableRef getLimitA() {
		return new TableRef(Symbols.valueOf(LIMIT_A));
	}
	/**
	 * Size-based getters, here and in getCountC, getCountD, getCountF, getCountG, getCountH and
	 * getOffsetU, return the symbol's size, not its value; swapping sizeOf for valueOf would
	 * change what they report.
	 */
	@Override
	public int getCountA() {
		return Symbols.sizeOf(COUNT_A);
	}
	@Override
	public TableRef getRefB() {
		return new TableRef(Symbols.valueOf(REF_B));
	}
	@Override
	public int getCountC() {
		return Symbols.sizeOf(COUNT_C);
	}
	@Override
	public TableRef getRefC() {
		return new TableRef(Symbols.valueOf(REF_C));
	}
	/**
	 * Reads CONSTANT_CURSOR as an absolute value; ImageBuffer adds its buffer address to it.
	 */
	@Override
	public Cursor getConstantCursor() {
		return new Cursor(Symbols.valueOf(RuntimeLayout.CONSTANT_CURSOR));
	}
	@Override
	public TableRef getRefD() {
		return new TableRef(Symbols.valueOf(REF_D));
	}
	@Override
	public SegmentRef getBlockU() {
		return new SegmentRef(Symbols.valueOf(BLOCK_U));
	}
	@Override
	public SegmentRef getBlockV() {
		return new SegmentRef(Symbols.valueOf(BLOCK_V));
	}
	@Override
	public SegmentRef getBlockW() {
		return new SegmentRef(Symbols.valueOf(BLOCK_W));
	}
	@Override
	public SegmentRef getBlockX() {
		return new SegmentRef(Symbols.valueOf(BLOCK_X));
	}
	@Override
	public int getOffsetK() {
		return Symbols.valueOf(OFFSET_K);
	}
	@Override
	public int getOffsetL() {
		return Symbols.valueOf(OFFSET_L);
	}
	@Override
	public int getCountD() {
		return Symbols.sizeOf(COUNT_D);
	}
	@Override
	public int getOffsetM() {
		return Symbols.valueOf(OFFSET_M);
	}
	@Override
	public int getOffsetN() {
		return Symbols.valueOf(OFFSET_N);
	}
	@Override
	public int getOffsetO() {
		return Symbols.valueOf(OFFSET_O);
	}
	@Override
	public int getOffsetP() {
		return Symbols.valueOf(OFFSET_P);
	}
	@Override
	public int getOffsetQ() {
		return Symbols.valueOf(OFFSET_Q);
	}
	/**
	 * Returned as a plain value; nothing here combines it with other addresses.
	 */
	@Override
	public int getRuntimeOffset() {
		return Symbols.valueOf(RUNTIME_OFFSET);
	}
	/**
	 * getFlagA and getFlagB are the start and end of FLAGS_SECTION_A, but for FLAGS_SECTION_B the
	 * pairing is reversed: getFlagC is its end and getFlagD its start.
	 */
	@Override
	public int getFlagA() {
		return Symbols.startOf(FLAGS_SECTION_A);
	}
	@Override
	public int getFlagB() {
		return Symbols.endOf(FLAGS_SECTION_A);
	}
	@Override
	public int getFlagC() {
		return Symbols.endOf(FLAGS_SECTION_B);
	}
	@Override
	public int getFlagD() {
		return Symbols.startOf(FLAGS_SECTION_B);
	}
	@Override
	public int getOffsetS() {
		return Symbols.valueOf(OFFSET_S);
	}
	@Override
	public int getOffsetT2() {
		return Symbols.valueOf(OFFSET_T2);
	}
	@Override
	public int getOffsetU() {
		return Symbols.sizeOf(OFFSET_U);
	}
	/**
	 * Multiplies by four with a two-bit left shift; the zero branch returns the same 0 the shift
	 * would. The result wraps on int overflow: 3 gives 12, -1 gives -4 and 0x40000000 gives 0.
	 */
	@Override
	public int scaleByFour(int value) {
		return value == 0 ? value : (value << 2) + 0;
	}
	/**
	 * identityB and identityC hand back their argument unchanged.
	 */
	@Override
	public int identityB(int value) {
		return value;
	}
	@Override
	public int identityC(int value) {
		return value;
	}
	/**
	 * Values are already absolute, so no base is added; ImageBuffer overrides this with an offset
	 * from its buffer.
	 */
	@Override
	public int toAddress(int value) {
		return value;
	}
	@Override
	public int getCountF(){
		return Symbols.sizeOf(COUNT_F);
	}
	/**
	 * DESCRIPTOR_D and the root descriptor are wrapped as TypeRef, unlike DESCRIPTOR_A to
	 * DESCRIPTOR_C, which come back as DescriptorRef.
	 */
	@Override
	public TypeRef getDescriptorD() {
		return new TypeRef(Symbols.valueOf(RuntimeLayout.DESCRIPTOR_D));
	}
	@Override
	public TableRef getOffsetV() {
		return new TableRef(Symbols.valueOf(RuntimeLayout.OFFSET_V));
	}
	@Override
	public TableRef getTableStart2() {
		return new TableRef(Symbols.valueOf(RuntimeLayout.TABLE_START2));
	}
	@Override
	public TableRef getLinkRef() {
		return new TableRef(Symbols.valueOf(RuntimeLayout.LINK_REF));
	}
	@Override
	public TypeRef getRootDescriptor() {
		return new TypeRef(Symbols.valueOf(RuntimeLayout.ROOT_DESCRIPTOR));
	}
	@Override
	public Cursor getDataCursor() {
		return new Cursor(Symbols.valueOf(RuntimeLayout.DATA_CURSOR));
	}
	/**
	 * Address getters wrap the symbol value in a new MemoryAddress on each call.
	 */
	@Override
	public Address getBlockY() {
		return new MemoryAddress(Symbols.valueOf(RuntimeLayout.BLOCK_Y));
	}
	@Override
	public Address getBlockZ() {
		return new MemoryAddress(Symbols.valueOf(RuntimeLayout.BLOCK_Z));
	}
	@Override
	public int getOffsetX() {
		return Symbols.valueOf(RuntimeLayout.OFFSET_X);
	}
	@Override
	public int getOffsetY() {
		return Symbols.valueOf(RuntimeLayout.OFFSET_Y);
	}
	@Override
	public int getOffsetZ() {
		return Symbols.valueOf(RuntimeLayout.OFFSET_Z);
	}
	@Override
	public int getOffsetAA() {
		return Symbols.valueOf(RuntimeLayout.OFFSET_AA);
	}
	/**
	 * Wraps the HANDLE_A value in a new HeapHandle.
	 */
	@Override
	public HeapHandle getHandleA() {
		return new HeapHandle(Symbols.valueOf(RuntimeLayout.HANDLE_A));
	}
	@Override
	public int getCountG() {
		return Symbols.sizeOf(RuntimeLayout.COUNT_G);
	}
	@Override
	public int getCountH() {
		return Symbols.sizeOf(RuntimeLayout.COUNT_H);
	}
	/**
	 * The method symbol is looked up by its full name on every call, unlike ImageBuffer's markers,
	 * which are resolved once in static fields; the MethodRef wraps that symbol's value.
	 */
	@Override
	public MethodRef getKernelBindMethod() {
		return new MethodRef(Symbols.valueOf(SymbolAccess.lookup("_java_Lej_kf_Kernel_method_bind_Ljava_lang_Object_Ljava_lang_Class_Lej_kf_Feature_Ljava_lang_Object")));
	}
}
