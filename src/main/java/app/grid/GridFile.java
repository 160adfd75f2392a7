package app.grid;

import app.grid.codec.GridCodec;
import app.grid.codec.GridCodecs;
import app.io.XorRandomAccessFile;
import fr.torralio.android.common.IntArrayUtils;
import fr.torralio.android.common.MathUtils;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

/**
 * A grid file (defined by a filePath), containing several grids for a given pack.
 * Grids are stored in obfuscated mode.
 * The complete set of grids (i.e., cells filling) can be loaded or not.
 */
public class GridFile
{
  /**
   * Progress marker of the last {@link #updateEntry(int)} call.
   */
  public static int traceStep;

  /**
   * Number of times the current cells of a grid were missing while written.
   */
  public static int missingCellsCount;

  /**
   * Number of grids.
   */
  private int entryCount;

  /**
   * Version of the file format.
   */
  private int formatVersion;

  /**
   * Type of grids in this file.
   */
  private byte gridType;

  /**
   * Keyboard code.
   */
  private int keyboardLayoutId;

  /**
   * Identifier of the grid file; 0 if not set.
   */
  private int gridId;

  /**
   * "Author" field.
   */
  private String author;

  /**
   * "AuthorShort" field.
   */
  private String authorShort;

  /**
   * "GridSetName" field, name of the set of grids.
   */
  private String gridSetName;

  /**
   * Ordinal.
   */
  private int sequence;

  /**
   * Number of solved grids.
   */
  private int progress;
  /**
   * Number of additional cell blocks stored per grid.
   */
  private int blockCount;

  /**
   * Pack description.
   */
  private String fileDescription;

  /**
   * "adtype" field.
   */
  private byte adType;

  /**
   * Ad banner identifier; null if none.
   */
  private String adBannerId;

  /**
   * Source of the decoding seed bytes.
   */
  @Deprecated
  private int seed;

  /**
   * Decoding bytes seed.
   */
  private byte seed0, seed1, seed2, seed3;

  /**
   * Obfuscation key.
   */
  private int key;

  /**
   * Grid entries of the file.
   */
  private Vector<GridEntry> entries = new Vector<>();

  /**
   * File path name.
   */
  private String filePath;

  /**
   * solutionPosition is where the solution block starts and cellsPosition where the current cells
   * start. Both stay 0 until saveAs places the grid, and a cellsPosition of 0 is what the "Full
   * save required!" checks look for.
   */
  static final class GridEntry
  {
    /**
     * Metadata descriptor.
     */
    GridDescription descriptor;
    /**
     * If not null, contains up to date data.
     */
    Board cache;
    /**
     * Position of the solution block in the file.
     */
    int solutionPosition;
    /**
     * Position of the second (current) cells block in the file.
     */
    int cellsPosition;
    /**
     * Position of the mutable metadata (percent, solved state, times) in file.
     */
    int position;

    @Override
    public String toString()
    {
      return "{GridEntry: " + "descr=" + descriptor + ", cache=" + cache +
          "}";
    }

    /**
     * Computes the file offset of a grid block for a given index (0-based).
     * The blocks are counted backwards from the second cells block position.
     *
     * @param idx Block index (0-based).
     * @return File offset of the requested block index.
     */
    public int computeOffset(final int idx)
    {
      // Blocks are area ints of 4 bytes each, stacked just below the cells. Example: cellsPosition
      // 2210 and area 100 put block 0 at 1810 and block 1 at 1410.
      return cellsPosition - (idx + 1) * (descriptor.getArea() * 4);
    }
  }

  private GridCodec codec;
  /**
   * The codec is rebuilt whenever gridType changes, because readHeader can load a different type
   * into the same instance.
   */
  private GridCodec getCodec() throws IOException
  {
    if (this.codec==null || this.codec.getTypeId() != this.gridType){
      this.codec = GridCodecs.forType(gridType);
    }
    return this.codec;
  }

  /**
   * Writes count random bytes.
   */
  private static void writeRandomPadding(final XorRandomAccessFile raf,
                                         final int count)
    throws IOException
  {
    // Each padding byte is random, so padded regions differ from one save to the next and readers
    // must skip them, never compare them.
    for (int x = 0; x < count; x++)
      raf.writeByte(MathUtils.nextRandomInt());
  }

  /**
   * The padding width must match what readHeader skips: 47 and 32 in the header, 48 per entry.
   */
  private static void writePadding(final XorRandomAccessFile raf,
                                   final int count)
    throws IOException
  {
    writeRandomPadding(raf, count);
  }

  /**
   * Constructor.
   *
   * @param fileName Path of the grid file.
   */
  public GridFile(final String fileName)
  {
    this.filePath = fileName;
    // Empty strings rather than null, so saveAs can write these text fields even when no header
    // has been read.
    this.gridId = 0;
    this.authorShort = "";
    this.author = "";
    this.gridSetName = "";
    this.seed = 0;
  }

  /**
   * Loads the memory cache of a given grid index from the file.
   *
   * @param idx Grid index to load.
   * @throws IOException in case of I/O error.
   */
  private void loadEntry(final int idx) throws IOException
  {
    // It does nothing if the cache is already set.
    final XorRandomAccessFile raf = openFile(false);

    try
    {
      readEntry(raf, idx);
    }
    finally
    {
      raf.close();
    }
  }

  /**
   * Opens the file and writes (truncate) or reads the file header and the
   * decoding seed.
   *
   * @throws IOException
   */
  private XorRandomAccessFile openFile(final boolean truncate)
    throws IOException
  {
    final XorRandomAccessFile ret =
      new XorRandomAccessFile(filePath, "rw");
    try
    {
      // Obfuscation pattern.
      ret.setFirstKey((byte) 0);
      // Only the low 8 bits of key are ever used as a key byte.
      ret.setSecondKey((byte) (this.key & 0xFF));
      if (truncate)
      {
        this.formatVersion = 4;
        this.seed0 = (byte) (this.seed & 0xFF);
        this.seed1 = (byte) (this.seed >>> 8 & 0xFF);
        this.seed2 = (byte) (this.seed >>> 16 & 0xFF);
        this.seed3 = (byte) (this.seed >>> 24 & 0xFF);
        // The header is 10 bytes: an int marker, two format bytes and four seed bytes. readHeader
        // and updateEntry rely on the file pointer resting right after it.
        ret.writeInt(0x7D40646C);
        ret.writeByte(this.formatVersion);
        // The second byte is what the reader checks: any value above 4 is refused as too recent.
        ret.writeByte(2);
        ret.writeByte(this.seed0 ^ 0x1C);
        ret.writeByte(this.seed1 ^ 0x0F);
        ret.writeByte(this.seed2 ^ 0x17);
        ret.writeByte(this.seed3 ^ 0x2A);
        // Cut potential remaining data.
        ret.setLength(ret.getFilePointer());
      }
      else
      {
        if (ret.readInt() != 0x7D40646C)
          throw new IOException("Invalid file format!");
        this.formatVersion = ret.readUnsignedByte();
        if (ret.readUnsignedByte() > 4)
          throw new IOException("Too recent format! Please, update your version.");
        // Decode seed.
        this.seed0 = (byte) (ret.readByte() ^ 0x1C);
        this.seed1 = (byte) (ret.readByte() ^ 0x0F);
        this.seed2 = (byte) (ret.readByte() ^ 0x17);
        this.seed3 = (byte) (ret.readByte() ^ 0x2A);
      }
      // Hand over opened file.
      return ret;
    }
    catch (final Throwable e)
    {
      // Any failure, runtime errors included, closes the file and is rethrown as an IOException.
      // Callers therefore never receive a half-opened handle.
      ret.close();
      final IOException e2 = new IOException();
      e2.initCause(e);
      throw e2;
    }
  }

  /**
   * Updates progress indicator from memory cache.
   */
  private void updateProgress()
  {
    // Counts only entries in memory: with no entries loaded this resets progress to 0.
    this.progress = 0;
    for (final GridEntry entry : entries)
      if (entry.descriptor.isSolved())
        this.progress++;
  }

  /**
   * Opens the DCAO file for reading.
   *
   * @param loadEntries If true, get the description of each grid within
   *          the file.
   * @throws java.io.IOException in case of I/O. error.
   */
  public void readHeader(final boolean loadEntries) throws IOException
  {
    // The read order and widths must mirror saveAs byte for byte.
    final XorRandomAccessFile raf = openFile(false);

    try
    {
      // The key pair switches between regions: seed0 plus key for numeric fields, and both keys 0
      // for the three strings.
      raf.setFirstKey(this.seed0);
      raf.setSecondKey((byte) (this.key & 0xFF));
      this.progress = raf.readUnsignedShort();
      this.blockCount = raf.readUnsignedByte();
      // Files before format 4 have no stored block count, so block copies (copyMatchingCells) are
      // refused for them.
      if (this.formatVersion < 4)
        this.blockCount = 0;
      skipBytes(raf, 47);
      // entries header

      this.entryCount = raf.readUnsignedShort();
      this.gridType = raf.readByte();
      // Only types 1 to 4 are accepted. Any other type aborts before entries are read.
      if (this.gridType != 1 && this.gridType != 2 && this.gridType != 3 &&
          this.gridType != 4)
        throw new IOException("Unsupported grid type (B" + this.gridType +
                              ")!");
      this.adType = raf.readByte();
      // Any adType other than 2 is stored as 1.
      if (this.adType != 2)
        this.adType = 1;
      this.keyboardLayoutId = raf.readUnsignedByte();
      this.gridId = raf.readInt();
      this.sequence = raf.readInt();
      skipBytes(raf, 32);

      raf.setFirstKey((byte) 0);
      raf.setSecondKey((byte) 0);
      this.author = raf.readUTF();
      this.authorShort = raf.readUTF();
      this.gridSetName = raf.readUTF();
      raf.setFirstKey(this.seed0);
      raf.setSecondKey((byte) (this.key & 0xFF));
      // Entries are cleared even when loadEntries is false. getEntryCount then falls back to
      // entryCount, and isLoaded returns false.
      this.entries.clear();
      if (loadEntries)
      {
        this.entries.ensureCapacity(this.entryCount);
        for (int i = 0; i < this.entryCount; i++)
        {
          final GridEntry entry = new GridEntry();
          entry.descriptor = new GridDescription();
          entry.descriptor.setName(raf.readUTF());
          entry.descriptor.setId(raf.readLong());
          entry.descriptor.setRows(raf.readUnsignedByte());
          entry.descriptor.setColumns(raf.readUnsignedByte());
          entry.descriptor.setEvaluation(raf.readByte());
          entry.descriptor.setLevel(raf.readByte());
          // The mutable block starts here: 2+1+4+8+8+4 = 27 bytes that updateEntry rewrites in
          // place.
          entry.position = (int) raf.getFilePointer();
          entry.descriptor.setPercent(raf.readUnsignedShort());
          entry.descriptor.setSolved(raf.readBoolean());
          entry.descriptor.setFilledCount(raf.readInt());
          entry.descriptor.setStartTime(raf.readLong());
          entry.descriptor.setLastChangeTime(raf.readLong());
          entry.descriptor.setElapsedTime(raf.readInt());
          skipBytes(raf, 48);
          entry.solutionPosition = raf.readInt();
          entry.cellsPosition = raf.readInt();
          entries.add(entry);
        }
        // The trailing fields exist only from format 3 on. The third string and the byte are read
        // only to keep the position in step.
        if (this.formatVersion >= 3)
        {
          this.fileDescription = raf.readUTF();
          this.adBannerId = raf.readUTF();
          if ("".equals(this.adBannerId))
            this.adBannerId = null;
          raf.readUTF();
          raf.readByte();
        }
        else
          this.fileDescription = this.adBannerId = null;
      }
    }
    finally
    {
      raf.close();
    }
  }

  /**
   * Updates a single entry (close to entries load).
   *
   * @param idx
   * @throws IOException
   */
  public void updateEntry(final int idx) throws IOException
  {
    // traceStep runs from 10 to 17, so its value shows which step was last passed.
    traceStep = 10;

    // Only the metadata and the current cells are saved: the grid must
    // already have been fully saved.
    final GridEntry entry = entries.elementAt(idx);
    traceStep++;
    // Rewrites only fields whose positions were fixed by an earlier saveAs. The entry must also be
    // cached, because writeCurrentCells reads its cells from entry.cache.
    if (entry.cellsPosition == 0)
      throw new IOException("Full save required!");
    XorRandomAccessFile raf = openFile(false);
    traceStep++;
    try
    {
      raf.setFirstKey(this.seed0);
      traceStep++;
      raf.setSecondKey((byte) (this.key & 0xFF));
      traceStep++;
      // Progress is written at the pointer openFile leaves after the 10-byte header, the same
      // place saveAs writes it.
      updateProgress();
      traceStep++;
      // Update global progress.
      raf.writeShort(this.progress);
      traceStep++;
      // Update header.
      raf.seek(entry.position);
      // The field order and widths must match the block recorded at entry.position in saveAs and
      // readHeader.
      raf.writeShort(entry.descriptor.getPercent());
      raf.writeBoolean(entry.descriptor.isSolved());
      raf.writeInt(entry.descriptor.getFilledCount());
      raf.writeLong(entry.descriptor.getStartTime());
      raf.writeLong(entry.descriptor.getLastChangeTime());
      raf.writeInt(entry.descriptor.getElapsedTime());
      traceStep++;
      // Update current cells.
      writeCurrentCells(raf, entry);
      traceStep++;
    }
    finally
    {
      raf.close();
    }
  }

  /**
   * @return Number of additional cell blocks stored per grid.
   */
  public final int getBlockCount()
  {
    return blockCount;
  }

  /**
   * @return Returns the obfuscation key.
   */
  public final int getKey()
  {
    return this.key;
  }

  /**
   * @return Pack description.
   */
  public final String getFileDescription()
  {
    return this.fileDescription;
  }

  /**
   * @return Number of grids.
   */
  public final int getEntryCount()
  {
    final int ret = entries.size();
    // Before entries are loaded, the count comes from the header.
    return ret > 0 ? ret : entryCount;
  }

  /**
   * @return Returns the gridSetName.
   */
  public final String getGridSetName()
  {
    return gridSetName;
  }

  /**
   * @return Returns the grid type.
   */
  public final byte getGridType()
  {
    return gridType;
  }

  /**
   * @return Returns the gridId.
   */
  public final int getGridId()
  {
    return gridId;
  }

  /**
   * @return Returns the keyboardLayout.
   */
  public KeyboardLayout getKeyboardLayout()
  {
    return KeyboardLayout.findByCode(keyboardLayoutId);
  }

  /**
   * @return Number of solved grids.
   */
  public final int getProgress()
  {
    return this.progress;
  }

  /**
   * @return File sequence number.
   */
  public final int getSequence()
  {
    return this.sequence;
  }

  /**
   * @return Number of grids loaded.
   */
  public final int getLoadedCount()
  {
    return this.entries.size();
  }

  /**
   * @return True if we have full read access, i.e. we have a pack identity.
   */
  public final boolean isLoaded()
  {
    // Both a nonzero gridId and loaded entries are required. After reset() or a header-only read,
    // this is false.
    return hasGridId() && entries.size() > 0;
  }

  /**
   * Stores grids into a file.
   *
   * @throws IOException in case of IO error.
   */
  public void save() throws IOException
  {
    // Every entry is listed and loaded before the file is truncated and rewritten.
    ensureLoaded();
    saveAs(this.filePath, true);
  }

  /**
   * Reset data. File can be freshly downloaded to replace current
   * representation.
   */
  public void reset()
  {
    // Clearing gridId and entries makes isLoaded false, so the next ensureLoaded rereads the file.
    gridId = 0;
    entries.clear();
    fileDescription = null;
  }

  @Override
  public String toString()
  {
    return "{GridFile: filePath=" + filePath + ", id=" + gridId +
           ", progress=" + progress + ", gridType=" + gridType + ", bpSt=" +
           blockCount + ", adType=" + adType + ", keyboardLayout=" +
           keyboardLayoutId + " (" + KeyboardLayout.findByCode(
             keyboardLayoutId) + "), author=" + author + ", authorShort=" +
           authorShort + ", adBannerID=" + adBannerId + ", gridSetName=" +
           gridSetName + ", fileDescription=" + fileDescription + ", grids=" +
           entries + "}";
  }

  /**
   * Clears cache for all entries.
   * Should be called after a bulk-operation, when those grid caches are no
   * more needed.
   */
  public void unloadAll()
  {
    // After this, saveAs fails with "Partial file!" unless the entries are reloaded first.
    final int lim = entries.size();
    for (int x = 0; x < lim; x++)
      unloadEntry(x);
  }

  /**
   * @return Returns adType.
   */
  public final byte getAdType()
  {
    return adType;
  }

  /**
   * Clears the memory cache associated to a grid: its file content
   * will be reloaded from file on demand.
   *
   * @param idx Grid index.
   */
  public void unloadEntry(final int idx)
  {
    this.entries.get(idx).cache = null;
  }

  /**
   * @param key Set obfuscation key (for I/O).
   */
  public final void setKey(final int key)
  {
    this.key = key;
  }

  /**
   * @return Returns the author.
   */
  public final String getAuthor()
  {
    return this.author;
  }

  /**
   * @return Returns the authorShort.
   */
  public final String getAuthorShort()
  {
    return this.authorShort;
  }

  private void writeFiller(final XorRandomAccessFile raf, final int size)
    throws IOException
  {
    raf.writeRepeatedInt(size, 8 * 4);
  }

  /**
   * @return Returns adBannerID.
   */
  public final String getAdBannerId()
  {
    return this.adBannerId;
  }

  /**
   * Checks the file is fully loaded in memory.
   * If not, the header and grid descriptions are read.
   *
   * @throws java.io.IOException in case of I/O error.
   */
  public void ensureLoaded() throws IOException
  {
    if (!isLoaded())
      readHeader(true);
  }

  /**
   * Skip a few bytes in raw input stream.
   *
   * @param raf The input stream to be skipped.
   * @param size Number of bytes to skip.
   * @throws IOException in case of error.
   */
  private static void skipBytes(final XorRandomAccessFile raf,
                                final int size) throws IOException
  {
    raf.skipBytes(size);
  }

  /**
   * @param idx Index of the grid (0-based).
   * @return Description of the grid.
   */
  public GridDescription getDescriptor(final int idx)
  {
    return this.entries.get(idx).descriptor;
  }

  /**
   * Stores cells to a given block of a grid.
   * If cells is null, the block is filled with filler data.
   *
   * @param idx Grid index.
   * @param block Block number.
   * @param cells Data of the block to update.
   * @throws IOException
   */
  public void writeBlock(final int idx, final int block,
                         final int[] cells)
    throws IOException
  {
    // A block count of 1 writes exactly one block of area ints.
    final GridEntry entry = this.entries.elementAt(idx);
    if (entry == null)
      return;
    XorRandomAccessFile raf = openFile(false);
    try
    {
      writeBlockData(raf, entry, block, cells, 1);
    }
    finally
    {
      raf.close();
    }
  }

  private void writeBlockData(final XorRandomAccessFile raf,
                              final GridEntry entry,
                              final int block, final int[] cells,
                              final int blockCount)
    throws IOException
  {
    // The count is in ints (cells), not bytes.
    final int size = entry.descriptor.getArea() * blockCount;
    raf.seek(entry.computeOffset(block));
    // Blocks use the seed2 key, the same as the filler and cells regions they lie in.
    raf.setFirstKey(this.seed2);
    raf.setSecondKey((byte) 0);
    if (cells == null)
      writeFiller(raf, size);
    else
      raf.writeInts(cells, 0, size);
  }

  /**
   * Merge grids contained in the supplied file with our own. Seek the same grid
   * id, and copy cells if there are some.
   * <strong>Caution: with loosely matched files, the current instance can
   * overwrite current unsaved memory modifications!</strong>
   *
   * @param origin The origin pack. Should not be the same as target.
   * @return True if at least one grid was merged into the current instance.
   * @throws IOException in case of I/O error.
   */
  public boolean mergeMatching(final GridFile origin) throws IOException
  {
    // Every target entry is loaded through getEntryCache in the loop below. That is what lets
    // save() pass its per-entry cache check.
    ensureLoaded();
    origin.ensureLoaded();
    final int lim = getEntryCount();
    boolean merged = false;
    for (int x = 0; x < lim; x++)
    {
      // The grid to update.
      final Board target = getEntryCache(x);
      // Find id in origin.
      final GridDescription thisDescr = getDescriptor(x);
      final int originIdx = origin.indexOfId(thisDescr.getId());
      if (originIdx != -1)
      {
        // Found.
        final Board matchingGrid = origin.getEntryCache(originIdx);
        final GridDescription matchingDescr = matchingGrid.getDescription();
        // Description must be copied as it is saved along with the cells.
        target.getDescription().copyFrom(matchingDescr);
        final Board.Listener listener = target.getListener();
        // Setting cells should not notify the listener.
        target.setListener(null);
        // checkSolved runs while the listener is still detached, and its result is ignored.
        target.loadCells(matchingGrid.getCells());
        target.checkSolved();
        target.setListener(listener);
        // Frees the origin's cache, since origin is only read here.
        origin.unloadEntry(originIdx);
        merged = true;
      }
    }
    // Update data from grid states.
    if (merged)
    {
      updateProgress();
      save();
      unloadAll();
    }
    return merged;
  }

  /**
   * Loads the cells of an entry from the file into its cache, unless already
   * loaded.
   */
  private void readEntry(final XorRandomAccessFile raf,
                              final int idx) throws IOException
  {
    final GridEntry entry = this.entries.elementAt(idx);
    // A cached entry is kept as is, so in-memory changes are not overwritten by file contents.
    if (entry.cache != null)
      return;

    if (entry.cellsPosition == 0)
      throw new IOException("Full save required!");

    final int area = entry.descriptor.getArea();
    final int[] cells = new int[area];
    final int[] solution = new int[area];

    // The keys must follow saveAs: seed1 for solution, seed2 for cells, and seed3 for codec data
    // only with the default codec.
    raf.setSecondKey((byte) 0);
    // Read solution block.
    raf.seek(entry.solutionPosition);
    raf.setFirstKey(seed1);
    raf.readInts(solution);
    // Read second cells block.
    raf.seek(entry.cellsPosition);
    raf.setFirstKey(this.seed2);
    raf.readInts(cells);
    // Read memory data, and cache.
    final GridCodec gridCodec = getCodec();
    // The codec reads from just after the cells, where saveAs had the codec write.
    if (gridCodec.isDefault())
      raf.setFirstKey(seed3);
    entry.cache = gridCodec.read(raf, this, entry.descriptor, idx, solution, cells);
  }

  /**
   * Writes the current cells of an entry at their position in the file.
   *
   * @param file
   * @param entry
   * @throws IOException
   */
  private void writeCurrentCells(final XorRandomAccessFile file, final GridEntry entry)
    throws IOException
  {
    if (entry.cellsPosition == 0)
      throw new IOException("Full save required!");
    // A missing cells array is only counted here, and the write is still attempted.
    final int[] data = entry.cache.getCells();
    if (data == null)
      missingCellsCount++;
    file.seek(entry.cellsPosition);
    file.setFirstKey(seed2);
    file.setSecondKey((byte) 0);
    file.writeInts(data);
  }

  /**
   * Saves current structure into a different file.
   *
   * @param filePath Target path; should not be null.
   * @param onlyUpdateLoadedEntries If true and the current file exists, all
   *          entries are first loaded from it.
   * @throws IOException in case of I/O error.
   */
  public void saveAs(final String filePath, final boolean onlyUpdateLoadedEntries)
    throws IOException
  {
    final int count = entries.size();
    // Entries must be loaded from the old path before filePath changes and before openFile(true)
    // truncates, which matters when the target is the same file.
    if (onlyUpdateLoadedEntries && new File(this.filePath).exists())
    {
      XorRandomAccessFile raf =
        openFile(false);
      try
      {
        for (int x = 0; x < count; x++)
        {
          readEntry(raf, x);
        }
      }
      finally
      {
        raf.close();
      }
    }
    // Must be set before openFile(true), which creates or truncates this path.
    this.filePath = filePath;
    final XorRandomAccessFile raf = openFile(true);
    try
    {
      raf.setFirstKey(this.seed0);
      raf.setSecondKey((byte) (this.key & 0xFF));
      // Global progress. This progress must correspond to validated
      // statuses.
      updateProgress();
      raf.writeShort(this.progress);
      raf.writeByte(this.blockCount);
      writePadding(raf, 47);
      // Entries header.
      raf.writeShort(count);
      // Keeps entryCount consistent with what was just written.
      entryCount = count;
      raf.writeByte(this.gridType);
      raf.writeByte(this.adType);
      raf.writeByte(keyboardLayoutId);
      raf.writeInt(this.gridId);
      raf.writeInt(this.sequence);
      writePadding(raf, 32);
      raf.setFirstKey((byte) 0);
      raf.setSecondKey((byte) 0);
      raf.writeUTF(this.author);
      raf.writeUTF(this.authorShort);
      raf.writeUTF(this.gridSetName);
      raf.setFirstKey(this.seed0);
      raf.setSecondKey((byte) (this.key & 0xFF));
      for (final GridEntry entry : this.entries)
      {
        // Every entry needs its cache here. When this throws, the target has already been
        // truncated and partly written.
        if (entry.cache == null)
          throw new IOException("Partial file!");

        raf.writeUTF(entry.descriptor.getName());
        raf.writeLong(entry.descriptor.getId());
        raf.writeByte(entry.descriptor.getRows());
        raf.writeByte(entry.descriptor.getColumns());
        raf.writeByte(entry.descriptor.getEvaluation());
        raf.writeByte(entry.descriptor.getLevel());
        entry.position = (int) raf.getFilePointer();
        raf.writeShort(entry.descriptor.getPercent());
        raf.writeBoolean(entry.descriptor.isSolved());
        raf.writeInt(entry.descriptor.getFilledCount());
        raf.writeLong(entry.descriptor.getStartTime());
        raf.writeLong(entry.descriptor.getLastChangeTime());
        raf.writeInt(entry.descriptor.getElapsedTime());

        writePadding(raf, 48);
        // solutionPosition temporarily holds the position of the two zero slots, which are
        // overwritten once the block positions are known.
        entry.solutionPosition = (int) raf.getFilePointer();
        // Cells block positions, written once the blocks are placed.
        raf.writeInt(0);
        raf.writeInt(0);
      }
      raf.writeUTF(this.fileDescription != null ? this.fileDescription : "");
      raf.writeUTF(this.adBannerId != null ? this.adBannerId : "");
      raf.writeUTF("");
      // These trailing fields must match what readHeader reads for format 3 and up.
      raf.writeByte(50);
      // Random padding of 0..30 bytes.
      final int tailPadding = MathUtils.nextRandomBelow(30);
      writeRandomPadding(raf, tailPadding);
      // Now save the grids themselves.
      for (final GridEntry entry : this.entries)
      {
        final int[] data = entry.cache.getSolution();
        final int blockPosition = (int) raf.getFilePointer();
        final int blockLength = IntArrayUtils.byteSize(data);
        raf.setFirstKey(this.seed0);
        raf.setSecondKey((byte) (this.key & 0xFF));
        raf.seek(entry.solutionPosition);
        // For each grid block, solution and cells positions.
        final int solutionGap = MathUtils.nextRandomBelow(100);
        // A random gap of 8 to 80 bytes between the solution and the filler blocks.
        final int blockGap = MathUtils.nextRandomInRange(8, 80);
        entry.solutionPosition = blockPosition + solutionGap;
        // Example: blockPosition 990, solutionGap 10, a 400-byte block, blockGap 10 and blockCount 2
        // give solutionPosition 1000 and cellsPosition 1000+400+10+800 = 2210.
        entry.cellsPosition = entry.solutionPosition + blockLength + blockGap + blockLength * this.blockCount;
        // The slots are written with seed0 plus key, as readHeader expects for the entry's two
        // positions.
        raf.writeInt(entry.solutionPosition);
        raf.writeInt(entry.cellsPosition);
        // Write cells block array.
        raf.seek(blockPosition);
        // Layout is [solutionGap][solution][blockGap][filler x blockCount][cells]
        writeRandomPadding(raf, solutionGap);
        raf.setFirstKey(seed1);
        raf.setSecondKey((byte) 0);
        raf.writeInts(data);
        writeRandomPadding(raf, blockGap);
        raf.setFirstKey(seed2);
        raf.setSecondKey((byte) 0);
        // blockCount blocks of filler, each as long as the cells array. The cells must start exactly
        // at entry.cellsPosition, right after them.
        writeFiller(raf, this.blockCount * data.length);
        // Write current cells block.
        writeCurrentCells(raf, entry);
        // Actual data writing.
        final GridCodec gridCodec = getCodec();
        // The codec data follows the cells directly. Only the default codec switches to seed3.
        if (gridCodec.isDefault())
          raf.setFirstKey(this.seed3);
        gridCodec.write(raf, entry.cache);
      }
    }
    finally
    {
      raf.close();
    }
  }

  /**
   * Returns the cached grid for a given grid number, loading it from the file
   * if needed.
   *
   * @param idx
   * @return The grid for the requested index.
   */
  public Board getEntryCache(final int idx)
    throws IOException
  {
    final GridEntry entry = this.entries.get(idx);
    // Loads the entry from the current filePath on first access.
    if (entry.cache == null)
      loadEntry(idx);
    return entry.cache;
  }

  /**
   * Searches for a match into current entries list.
   *
   * @param id Target grid id to search for.
   * @return Index of the grid, or -1 if not found.
   */
  public int indexOfId(final long id)
  {
    for (int x = 0, lim = this.entries.size(); x < lim; x++)
    {
      if (this.entries.get(x).descriptor.getId() == id)
        return x;
    }
    return -1;
  }

  /**
   * Reads a block of a grid into the given buffer.
   *
   * @param idx Grid number (0-based).
   * @param blockId Block number (0-based).
   * @param buffer Buffer receiving the block cells.
   * @throws IOException
   */
  public void readBlock(final int idx, final int blockId,
                            final int[] buffer)
    throws IOException
  {
    final GridEntry entry = this.entries.elementAt(idx);
    if (entry == null)
      return;
    XorRandomAccessFile raf = openFile(false);
    try
    {
      readBlockData(raf, entry, blockId, buffer, 1);
    }
    finally
    {
      raf.close();
    }
  }

  private void readBlockData(final XorRandomAccessFile raf,
                                 final GridEntry entry,
                                 final int block, final int[] cells,
                                 final int blockCount)
    throws IOException
  {
    final int size = entry.descriptor.getArea() * blockCount;
    raf.seek(entry.computeOffset(block));
    raf.setFirstKey(this.seed2);
    raf.setSecondKey((byte) 0);
    raf.readInts(cells, 0, size);
  }

  /**
   * Merge patterns with same order between current pack and supplied origin one.
   * No extra validation or indicator is performed, except being loosely sure
   * that data is stored in the same order.
   *
   * @param origin The origin to read. Should not be current instance.
   * @return True if cells matched & copied for at least one grid.
   * @throws IOException in case of I/O error.
   */
  public boolean copyMatchingCells(final GridFile origin) throws IOException
  {
    // Only the blocks both files have are copied. A result of 0, which includes any pre-format-4
    // file, means nothing to copy.
    final int blockCount = MathUtils.minInt(getBlockCount(), origin.getBlockCount());
    if (blockCount == 0)
      // Files are not compatible, as missing patterns are "empty".
      return false;
    // Index of the last common pattern block.
    final int blockPos = blockCount - 1;
    ensureLoaded();
    origin.ensureLoaded();
    final int lim = getEntryCount();
    boolean ret = false;
    // Find worst case area.
    int area = 0;
    for (int x = 0; x < lim; x++)
    {
      area = MathUtils.maxInt(area, getDescriptor(x).getArea());
    }
    // Provision for multiple patterns.
    final int[] buffer = new int[area * blockCount];
    final int bufferSize = IntArrayUtils.byteSize(buffer);
    final XorRandomAccessFile fromRaf =
      origin.openFile(false);
    // Both files need a buffer large enough for the largest grid's blocks.
    fromRaf.ensureBufferCapacity(bufferSize);
    try
    {
      // The nested try makes sure fromRaf is closed even if opening this file fails.
      final XorRandomAccessFile toRaf =
        openFile(false);
      toRaf.ensureBufferCapacity(bufferSize);
      try
      {
        // Each copy starts at block blockCount-1 and covers blockCount blocks up to the cells.
        // Example: with blockCount 2 and area 100, 200 ints are read from cellsPosition-800.
        for (int x = 0; x < lim; x++)
        {
          // Find matching entry.
          final GridDescription e = getDescriptor(x);
          final int y = origin.indexOfId(e.getId());
          if (y == -1)
            // For next.
            continue;
          // Ensure correct entry.
          final GridEntry entryThis = this.entries.elementAt(x);
          // Entries are matching.
          final GridEntry entryFrom = origin.entries.elementAt(y);
          // Read pattern from origin.
          origin.readBlockData(fromRaf, entryFrom, blockPos, buffer,
              blockCount);
          // Write pattern into this.
          writeBlockData(toRaf, entryThis, blockPos, buffer, blockCount);
          ret = true;
        }
      }
      finally
      {
        toRaf.close();
      }
    }
    finally
    {
      fromRaf.close();
    }
    return ret;
  }

  /**
   * Fast check for grid id assignment. The internal gridId is an integer, and
   * its default value is 0, thus this will return true if a grid id has been
   * set.
   * 
   * @return The check result.
   */
  public final boolean hasGridId()
  {
    // A gridId of 0 counts as unset, so a pack really numbered 0 would be treated as having no id.
    return this.gridId != 0;
  }
}
