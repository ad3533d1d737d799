package com.renvaro.business.referenceupdate;

import com.renvaro.android.extensions.ApplicationBase;
import com.renvaro.business.R;
import com.renvaro.business.comms.CommsScheduler;
import com.renvaro.business.comms.DownloadReferenceDataItemCommsRequest;
import com.renvaro.business.comms.DownloadReferenceDataItemPartCommsRequest;
import com.renvaro.common.DataEventObject;
import com.renvaro.common.GZip;
import com.renvaro.exceptions.InvalidDataException;
import com.renvaro.services.ServiceFaultException;
import com.renvaro.services.logging.LogSeverity;
import com.renvaro.services.referencedata.ArchiveManifestItem;
import com.renvaro.services.referencedata.FileType;
import com.renvaro.services.referencedata.ManifestItem;
import com.renvaro.utilities.EventLog;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.security.NoSuchAlgorithmException;

/**
 * Abstract class providing logic for downloading reference data.
 *
 */
abstract class FileDownload extends FileAction
	implements Closeable,
	DataDownloadedEventListener {

    /**
     * Maximum number of bytes that should be transferred in a single block. Files that are larger than this
     * number are downloaded in multiple blocks.
     */
    private final static int _maxDownloadBlockSize = 131072;

    /**
     * Progress and trace entries use this tag, while exception logging uses _tag.
     */
    protected static final String _debugTag = "1stTouch.ReferenceUpdate.FileDownload";

    /**
     * Tag for general download logging.
     */
    protected static final String _tag = "ReferenceUpdate.FileDownload";
    private boolean _closed = false;
    /**
     * Listeners registered here receive the per-step byte counts from onDataDownloaded.
     */
    private DataDownloadedEventListenerSupport _listenerSupport = new DataDownloadedEventListenerSupport();

    /**
     * Total number of bytes successfully downloaded so far for the current reference data item.
     */
    private int _bytesDownloaded;

    private FileUpdater _fileUpdater;

    private boolean _itemDeleted;

    /**
     *
     * @see com.renvaro.business.referenceupdate.DataDownloadedEventListener#onDataDownloaded(com.renvaro.common.DataEventObject)
     */
    @Override
    public void onDataDownloaded(DataEventObject<Integer> dataEventObject) {
        //Implements DataDownloadedListener by calling onDataDownloaded(int)
        Integer numberOfBytes = dataEventObject.getData();
        // Unboxing a null payload would throw NullPointerException here.
        onDataDownloaded(numberOfBytes.intValue());
    }

    /**
     * Increments the number of data bytes downloaded and routes the event notification to registered listeners.
     *
     * @param numberOfBytes The number of bytes downloaded.
     */
    public void onDataDownloaded(int numberOfBytes) {
	//Increase the total number of bytes downloaded
	_bytesDownloaded += numberOfBytes;

	//If any listeners are registered, start by creating the data event object
	if (_listenerSupport.hasListeners()) {	    
	    // Each event carries the byte count of this step only, not the running total held in
	    // _bytesDownloaded.
	    DataEventObject<Integer> dataEventObject = new DataEventObject<Integer>(this, numberOfBytes);
	    //Route the data event object to all registered listeners
	    _listenerSupport.fireEvent(dataEventObject);
	}
    }

    /**
     * Initializes a new instance of the FileDownload class.
     *
     * @param item Manifest entry to download.
     * @param retrievalState State object used to retrieve data.
     */
    public FileDownload(ManifestItem item, ReferenceUpdateRetrievalState retrievalState) {
	super(item, retrievalState);
    }

    /**
     * Create a <c>FileDownload</c> instance for the specified manifest item.
     */
    public static FileDownload create(ManifestItem item, ReferenceUpdateRetrievalState state) {
	// Binary items are rejected with their own message before the type dispatch, so they never
	// reach the unknown-type branch.
	if (item.getFileType() == FileType.Binary)
	{
	    throw new IllegalArgumentException("Cannot create FileDownload: Binary FileType is not supported");
	}
	
	if (item.getFileType() == FileType.Resource)
	{
	    return new ResourceFileDownload(item, state);
	}
	else if (item.getFileType() == FileType.Database)
	{
	    return new DatabaseFileDownload(item, state);
	}
	else if (item.getFileType() == FileType.LaunchWidget)
	{
	    return new LaunchWidgetFileDownload(item, state);
	}
	else if (item.getFileType() == FileType.Archive)
	{
	    // Archive items must be ArchiveManifestItem instances, otherwise this cast throws
	    // ClassCastException.
	    return new ArchiveFileDownload((ArchiveManifestItem)item, state);
	}
	else
	{
	    //We should never get here since the only valid manifest file types are handled above
	    throw new IllegalArgumentException(String.format("Cannot create FileDownload: unknown FileType '%s'",item.getFileType()));
	}
    }

    /**
     * Downloads the specified block from the current reference data item.
     *
     * @param request Object that should be used to download the block.
     * @throws DownloadCancelledException if the download of the block is cancelled.
     * @throws DownloadFailedException if the download of the block fails.
     * @throws UnknownReferenceDataItemException if the reference documents service reports that the current
     * item no longer exists on the server.
     * @return a byte array containing the data for the block
     */
    private byte[] downloadBlock(
	    DownloadReferenceDataItemPartCommsRequest request)
	    throws DownloadCancelledException, DownloadFailedException,
	    UnknownReferenceDataItemException {

	//Download the block
	CommsScheduler.Instance.send(request);

	//Handle cancelled state - cancel event not currently logged
	if (request.getCancelled()) {
	    throw new DownloadCancelledException();
	}

	//Returns true if the download succeeded, false if the download failed
	if (request.getSucceeded()) {
	    //Route information about the amount of data downloaded to registered listeners.
	    onDataDownloaded(request.getNumberOfBytes());

	    //Return the file content from the request
	    byte[] fileContent = request.getFileContent();
	    return fileContent;
	} else {
	    //Download of the block failed
	    //
	    //Check if the exception is a fault exception which indicates the item does not exist on
	    //the server. This can occur if an item is removed whilst the device is retrieving
	    //references.
	    Throwable error = request.getException();
	    if (error != null && (error instanceof ServiceFaultException)) {
		ServiceFaultException serviceFaultEx = (ServiceFaultException) error;
		// These two fault codes are treated as the item having been removed on the server. Any
		// other failure is logged and raised as DownloadFailedException.
		if (serviceFaultEx.getFault().getErrorCode() == 56004 ||
			serviceFaultEx.getFault().getErrorCode() == 56000)  {
		    /*
		     * The item requested has been deleted on the server
		     */
		    throw new UnknownReferenceDataItemException();
		}
	    }

	    String errorMessage = String.format(
		    ApplicationBase.getGlobalContext().getString(
			    R.string.business_download_failed_exception_message),
		    getManifestItem().getFileName());
	    EventLog.logException(_tag, LogSeverity.Error, error,
		    errorMessage);
	    // The retry flag from the request is passed on so that the caller can decide whether to
	    // try again.
	    throw new DownloadFailedException(errorMessage, error,
		    request.getCanRetry());
	}
    }

    /**
     * Downloads the current reference data item from the server and stores it to a file on the local device.
     *
     * @throws DownloadCancelledException if the download is cancelled.
     * @throws DownloadFailedException if the download fails.
     * @throws UnknownReferenceDataItemException if the reference documents service reports that the current item no longer exists on the server.
     * @throws InvalidDataException The data received was not of the expected format.
     * @throws IOException If an I/O error occurs while the file is being decompressed or saved to disk.
     * @throws NoSuchAlgorithmException The hash algorithm could not be created.
     */
    private void downloadCompleteFile() throws DownloadCancelledException,
	    DownloadFailedException, UnknownReferenceDataItemException,
	    InvalidDataException, IOException, NoSuchAlgorithmException {

	ManifestItem item = getManifestItem();
	EventLog.addLogEntry(
		_debugTag,
		LogSeverity.Information,
		String.format(
			"Reference Update :: Downloading complete file '%s'",
			item.getFileName()));

	DownloadReferenceDataItemCommsRequest requestItem = null;
	try {
	    //Create a request for the current item
	    requestItem = new DownloadReferenceDataItemCommsRequest(
		    getFileName());
	    //Download the file
	    CommsScheduler.Instance.send(requestItem);
	    //Handle cancelled state
	    if (requestItem.getCancelled()) {
		throw new DownloadCancelledException();
	    }
	    //Returns true if the download succeeded, false if the download failed
	    if (requestItem.getSucceeded()) {
		//If we get here then the download was successful
		EventLog.addLogEntry(
			_debugTag,
			LogSeverity.Information,
			String.format(
				"Reference Update :: Successfully downloaded file '%s'",
				item.getFileName()));
		//Write the file returned in the comms request object to the download file
		createDownloadFile(requestItem.getFileContent());	
		//Route information about the amount of data downloaded to registered listeners.
		onDataDownloaded(item.getTransportSize());
	    } else {
		//Download failed
		// Check if the exception is a fault exception which indicates the
		// item does not exist on the server. This can occur if an item is
		// removed whilst the device is retrieving data.
		Throwable error = requestItem.getException();
		if (error != null && error instanceof ServiceFaultException) {
		    ServiceFaultException serviceFaultEx = (ServiceFaultException) error;
		    if (serviceFaultEx.getFault().getErrorCode() == 56004
			    || serviceFaultEx.getFault().getErrorCode() == 56000) {
			/*
			 * The item requested has been deleted on the server
			 */
			throw new UnknownReferenceDataItemException();
		    }
		}

		String errorMessage = String
			.format(ApplicationBase.getGlobalContext()
				.getString(
					R.string.business_download_failed_exception_message),
				getManifestItem().getFileName());
		EventLog.logException(_tag, LogSeverity.Error, error,
			errorMessage);
		throw new DownloadFailedException(errorMessage, error,
			requestItem.getCanRetry());
	    }
	}
	finally {
	    if (requestItem != null) {
		// The request is closed on every path, including cancellation and failure.
		requestItem.close();
	    }
	}
    }

    private void downloadFile() throws DownloadCancelledException, DownloadFailedException, InvalidDataException, IOException, NoSuchAlgorithmException {
	ManifestItem item = getManifestItem();

	try {
	    //If the transport size of the item exceeds the maximum download block size then it cannot be fetched in one go
	    if (item.getTransportSize() > _maxDownloadBlockSize) {
		//Download the item in blocks
		downloadFileInBlocks();
	    }
	    else {
		//Download complete file in one go
		downloadCompleteFile();
	    }
	}
	catch(UnknownReferenceDataItemException e) {
	    //The file no longer exists on the server. Log it and continue to process
	    //other items in the update.
	    _itemDeleted = true;
	    EventLog.addLogEntry(
		    _debugTag,
		    LogSeverity.Information,
		    String.format(
			    "Reference Update :: file '%1$s' no longer exists",
			    item.getFileName()));
	}

    }

    /**
     * Downloads the current reference data item from the server in blocks and stores it to a file on the local device.
     *
     * @throws DownloadCancelledException if the download is cancelled.
     * @throws DownloadFailedException if the download fails.
     * @throws InvalidDataException The data received was not of the expected format.
     * @throws IOException If an I/O error occurs while the file is being decompressed or saved to disk.
     * @throws NoSuchAlgorithmException The hash algorithm could not be created.
     */
    private void downloadFileInBlocks() throws DownloadCancelledException,
	    DownloadFailedException, InvalidDataException, IOException,
	    NoSuchAlgorithmException {

	ManifestItem item = getManifestItem();
	int numberOfBytes = 0;
	int numberOfBlocks;
	// This default only survives when the transport size is an exact multiple of the maximum, e.g.
	// 262144 gives 2 blocks of 131072 each.
	int lastBlockLength = _maxDownloadBlockSize;

	EventLog.addLogEntry(_debugTag, LogSeverity.Information, String.format(
		"Reference Update :: Downloading file '%1$s' in blocks",
		item.getFileName()));

	// The partial file sits in the same directory as the target, so the later renameTo stays
	// within one directory.
	File partialFileDownload = getPartialDownloadPath();
	//Determine the number of download blocks to use. If the maximum block size does not divide into the
	//transport size exactly, use an additional block and spread the transport size evenly over the blocks,
	//with the last block taking the remainder.
	numberOfBlocks = item.getTransportSize() / _maxDownloadBlockSize;
	// Worked example: a transport size of 300000 gives 2 full blocks plus a remainder of 37856, so
	// 3 blocks of 300000 / 3 = 100000 bytes, and the last block is 300000 - 100000 * 2 = 100000.
	// For 262145 the result is 3 blocks of 87381 and a last block of 87383. Because the block
	// length depends on the transport size, a partial file left by a different transport size will
	// usually fail the multiple check and be discarded.
	if (item.getTransportSize() % _maxDownloadBlockSize > 0) {
	    numberOfBlocks += 1;
	    numberOfBytes = item.getTransportSize() / numberOfBlocks;
	    lastBlockLength = item.getTransportSize() - numberOfBytes
		    * (numberOfBlocks - 1);
	} else {
	    numberOfBytes = _maxDownloadBlockSize;
	}

	try {
	    //If the partial download file does not exist then create it.
	    //If it does exist, the remaining bytes are appended to it.
	    if (!partialFileDownload.exists()) {
		partialFileDownload.createNewFile();
	    }
	    //Download the remaining portion of the file if there is any left...
	    if (partialFileDownload.length() < item.getTransportSize()) {
		downloadRemainingData(partialFileDownload, numberOfBlocks,
			numberOfBytes, lastBlockLength);
	    }
	    //The partial download has now been completely download and written to disk.
	    //
	    //If it is compressed then decompress to the desired location
	    if (item.getIsCompressed()) {
		// If decompression throws, the delete below is skipped and the complete partial file is
		// kept for the next attempt.
		GZip.decompressToFile(partialFileDownload, getDownloadFile());
		//After successfully decompressing the file, delete the
		//temporary download file
		partialFileDownload.delete();
	    }
	    //Otherwise move it to the destination path
	    else {
		partialFileDownload.renameTo(getDownloadFile());
	    }

	    //Check the data is valid
	    validateChecksum();
	}

	catch(UnknownReferenceDataItemException e) {
	    //The file no longer exists on the server. Log it and continue to process
	    //other items in the update.
	    _itemDeleted = true;
	    EventLog.addLogEntry(
		    _debugTag,
		    LogSeverity.Information,
		    String.format(
			    "Reference Update :: file '%s' no longer exists",
			    item.getFileName()));

	}

    }

    /**
     * Downloads all remaining blocks and appends them to the download file.
     *
     * @param partialFileDownload The file to which the downloaded data should
     * be written.
     * @param numberOfBlocks The number of blocks to be downloaded for the
     * current reference data item.
     * @param numberOfBytes The number of bytes to be downloaded per block.
     * @param finalPartLength The number of bytes to be downloaded in the last
     * block.
     * @throws DownloadCancelledException if the download of the current block is cancelled.
     * @throws DownloadFailedException if the download of the current block fails.
     * @throws UnknownReferenceDataItemException if the reference documents service reports that the current item no longer exists on the server.
     * @throws IOException if an I/O error occurs while the file is being saved to disk.
     */
    private void downloadRemainingData(File partialFileDownload,
	    int numberOfBlocks, int numberOfBytes, int finalPartLength)
	    throws DownloadCancelledException, DownloadFailedException,
	    UnknownReferenceDataItemException, IOException {

	int numberOfBlocksDownloaded = 0;

	// The length is a long and is narrowed to int here. The offset arithmetic below is all done in
	// int.
	int currentFileLength = (int) partialFileDownload.length();
	//If the data that is already downloaded is not an exact multiple of the block size,
	//block boundaries have not been maintained in the data, so discard it and download
	//the file from the beginning.
	if (currentFileLength > 0 && currentFileLength % numberOfBytes > 0) {
	    EventLog
		    .addLogEntry(
			    _debugTag,
			    LogSeverity.Information,
			    String
				    .format(
					    "Reference Update :: Downloaded data (%d bytes) is not a multiple of the block length (%d) so discarding data",
					    currentFileLength, numberOfBytes));
	    // The file is deleted and recreated empty so that the append stream below starts writing
	    // at offset 0.
	    partialFileDownload.delete();
	    partialFileDownload.createNewFile();
	    currentFileLength = 0;
	}

	//Calculate if we already have data downloaded. If so we need to move the offset to the
	//next unfetched block, otherwise we start at the beginning (offset 0).
	numberOfBlocksDownloaded = (int) partialFileDownload.length()
		/ numberOfBytes;
	// Blocks already on disk count as downloaded, so the progress reaches 100 percent.
	onDataDownloaded(numberOfBlocksDownloaded * numberOfBytes);

	DownloadReferenceDataItemPartCommsRequest requestPart = null;
	FileOutputStream currentFileStream = null;

	try {
	    // Append mode is required because the blocks already written must be kept and new blocks
	    // must follow them in order.
	    currentFileStream = new FileOutputStream(partialFileDownload, true);

	    //Create a request for the current item
	    requestPart = new DownloadReferenceDataItemPartCommsRequest(
		    getFileName());
	    //Download the file blocks and append them to the file
	    for (int bytesRead = 0, fileOffset = 0; numberOfBlocksDownloaded < numberOfBlocks; numberOfBlocksDownloaded++) {
		//Offset of the block requested
		bytesRead = 0;
		fileOffset = numberOfBlocksDownloaded * numberOfBytes;

		requestPart.setFileOffset(fileOffset);
		//If this is the last block, then we know what length it is
		if (numberOfBlocksDownloaded == numberOfBlocks - 1) {
		    bytesRead = finalPartLength;
		} else {
		    bytesRead = numberOfBytes;
		}

		requestPart.setNumberOfBytes(bytesRead);

		//Download the block
		EventLog.addLogEntry(_debugTag, LogSeverity.Trace, String
			.format(
				"Reference Update :: downloading block %1$d of %2$d (%3$d bytes) at offset %4$d",
				numberOfBlocksDownloaded + 1, numberOfBlocks,
				requestPart.getNumberOfBytes(),
				requestPart.getFileOffset()));
		// If this throws, the finally block still closes the stream, and the blocks written so far
		// stay in the partial file for a later resume.
		byte[] fileContent = downloadBlock(requestPart);
		// The returned bytes are written as they arrive. The next offset is derived from the block
		// index, not from the number of bytes written.
		currentFileStream.write(fileContent);
	    }
	}
	finally {
	    //Close the download part request and the file stream before we leave.
	    if (requestPart != null) {
		requestPart.close();
	    }
	    if (currentFileStream != null) {
		currentFileStream.close();
	    }
	}
    }

    /**
     * Gets the path of a file that is used to temporarily store a partial download.
     *
     */
    private File getPartialDownloadPath() {
	//Get the location of the file to download to

	File downloadFile = getDownloadFile();

	//Prefix the file name with an underscore to mark it as a partial download

	return new File(downloadFile.getParentFile(), "_"
		+ downloadFile.getName());
    }

    private void validateChecksum() throws InvalidDataException, IOException,
	    NoSuchAlgorithmException {
	//Check the downloaded file against the expected length and hash to ensure the data has arrived correctly
	FileInputStream inputStream = null;
	try {
	    inputStream = new FileInputStream(getDownloadFile());

	    File downloadFile = getDownloadFile();

	    //Check if the downloaded file is valid by comparing the length and calculating the file's hash
	    ManifestItem item = getManifestItem();
	    ReferenceUpdateRetrievalState state = getRetrievalState();

	    // This compares against the file size, which is the size after decompression, not the
	    // transport size.
	    if  (downloadFile.length() != item.getFileSize()) {
		inputStream.close();
		downloadFile.delete();
		throw new InvalidDataException(
			String.format(
				ApplicationBase
					.getGlobalContext()
					.getString(
						R.string.business_downloaded_file_length_mismatch),
				item.getFileName()));
	    }

	    // Nothing has been read from the stream yet, so the hash covers the whole file.
	    if (!state.verifyHash(inputStream, item.getChecksum())) {
		inputStream.close();
		downloadFile.delete();
		throw new InvalidDataException();
	    }

	}
	finally {
	    if (inputStream != null) {
		inputStream.close();
	    }
	}
    }

    /**
     * Repeated calls are harmless. Once _closed is set, the updater is not cancelled or closed
     * again.
     */
    @Override
    public void close() {
	//If the object has already been closed then exit
	if (!_closed) {
	    // Stop the current FileUpdater if
	    // necessary
	    if (_fileUpdater != null) {
		// The updater is cancelled before it is closed, so any work in progress is stopped first.
		_fileUpdater.cancel();
		_fileUpdater.close();
	    }
	}
	//Set the flag to indicate the object has been closed
	_closed = true;
    }

    /**
     * Verifies the downloaded content, decompressing it if necessary, and writes it to the download file.
     *
     * @throws IOException If the file can't be written.
     */
    public void createDownloadFile(byte[] responseBytes) throws InvalidDataException, IOException, NoSuchAlgorithmException {
	ManifestItem item = getManifestItem();

	File downloadFile = getDownloadFile();

	if (item.getIsCompressed()) {
	    //Unzip the file
	    EventLog.addLogEntry(
		    _debugTag,
		    LogSeverity.Information,
		    String.format(
			    "Reference Update :: Decompressing file '%s'",
			    downloadFile.getPath()));
	    // The hash is checked against the decompressed bytes, matching the file size and checksum
	    // that isItemDownloaded checks on the stored file.
	    responseBytes = GZip.decompress(responseBytes);
	}

	//Check if the downloaded data is valid by calculating its hash
	EventLog
	.addLogEntry(_debugTag, LogSeverity.Information,
		"Reference Update :: Verifying downloaded file checksum");
	if (!getRetrievalState().verifyHash(responseBytes, item.getChecksum())) {
	    throw new InvalidDataException(
		    String.format(
			    ApplicationBase
			    .getGlobalContext()
			    .getString(
				    R.string.business_downloaded_invalid_file_content),
				    item.getFileName()));
	}

	if (!downloadFile.exists()) {
	    //create a new file
	    downloadFile.createNewFile();
	}

	FileOutputStream dataDMStream = null;
	try {
	    // The stream is opened without append, so any earlier content of the file is truncated.
	    dataDMStream = new FileOutputStream(downloadFile);
	    //overwrites the whole file every time
	    dataDMStream.write(responseBytes);
	}
	finally {
	    if (dataDMStream != null) {
		dataDMStream.close();
	    }
	}	
    }

    /**
     * Gets the current reference data item from the server and stores it to a file on the local device.
     *
     * @throws ArchivesNotSupportedException If the server sends an archive
     * but the device does not support this.
     * @throws DownloadCancelledException if the download of the current reference data item is cancelled or the download of the current block is cancelled while downloading a reference data item in blocks.
     * @throws DownloadFailedException if the download of the current reference data item fails or the download of the current block fails.
     * @throws InvalidDataException The data received was not of the expected format.
     * @throws IOException If an I/O error occurs while the file is being
     * decompressed or saved to disk.
     * @throws NoSuchAlgorithmException The hash algorithm could not be created.
     */
    public void get() throws ArchivesNotSupportedException,
    DownloadCancelledException, DownloadFailedException,
    InvalidDataException, IOException, NoSuchAlgorithmException {
	ManifestItem item = getManifestItem();

	EventLog.addLogEntry(_debugTag, LogSeverity.Trace, String.format(
		"Reference Update :: *** Getting %1$s item %2$s, file size = %3$d, transport size = %4$d ***",
		item.getFileType(), item.getFileName(), item.getFileSize(),
		item.getTransportSize()));

	// Check if the item already exists and is valid
	if (isItemDownloaded()) {
	    EventLog
		    .addLogEntry(_debugTag, LogSeverity.Trace,
			    "Reference Update :: Item already exists");
	}
	//Otherwise download the item
	else {
	    downloadFile();
	}

	// This runs both when the item was already present and after a download, including the case
	// where the item was found to be deleted on the server.
	postDownload();
    }

    /**
     * Gets the total number of bytes successfully downloaded so far for the current reference data item.
     */
    public int getBytesDownloaded() {
	return _bytesDownloaded;
    }

    /**
     * When overridden in a derived class, gets the path of a file where a reference data item is downloaded to.
     *
     * @return A <c>File</c> object representing the path of the file that the reference data item is downloaded to.
     */
    public abstract File getDownloadFile();

    /**
     * When overridden in a derived class, gets the path of the existing file for the reference data item.
     *
     * @return A <c>File</c> object representing the path of the existing file.
     * @throws FileNotFoundException if the file does not exist.
     */
    public abstract File getExistingFilePath() throws FileNotFoundException;

    /**
     * When overridden in a derived class, gets the name and extension of the file that the current item represents.
     *
     * @return A <c>String</c> containing the name and extension of the file that the current item represents.
     */
    public abstract String getFileName();

    /**
     * Gets whether this object has been closed.
     */
    public boolean getIsClosed() {
	return _closed;
    }

    /**
     * When overridden in a derived class, gets the target path of a file where a reference data item is downloaded to.
     */
    public abstract File getTargetFilePath();

    /**
     * Gets the amount (as a percentage) of the current reference data item that has been downloaded so far.
     */
    public float getPercentDownloaded() {
	// The cast to float happens before the multiply, which avoids integer truncation. For example,
	// 65536 of 262144 bytes gives 25.0. A transport size of 0 gives NaN or Infinity rather than an
	// exception.
	return (float) getBytesDownloaded() * 100
		/ getManifestItem().getTransportSize();
    }

    /**
     * Gets the version of the specified file that is already on the local device.
     *
     * @return The version of the file that is already on the local
     * device.
     * @throws FileNotFoundException If the file does not exist.
     */
    public abstract String getVersion() throws FileNotFoundException;

    /**
     * Checks to see if the specified item already exists on the local device and is valid.
     *
     * @throws IOException If an I/O error occurs.
     * @throws NoSuchAlgorithmException The hash algorithm could not be created.
     */
    public boolean isItemDownloaded() throws IOException, NoSuchAlgorithmException {
	File filePath = getDownloadFile();
	ManifestItem item = getManifestItem();
	ReferenceUpdateRetrievalState retrievalState = getRetrievalState();

	if (filePath.exists()) {
	    if (filePath.length() == item.getFileSize()) {
		FileInputStream inputStream = null;
		try {
		    inputStream = new FileInputStream(filePath);
		    if (retrievalState.verifyHash(inputStream, item.getChecksum())) {
			// A valid existing file counts as fully transferred, so progress reports 100 percent
			// without downloading anything.
			onDataDownloaded(item.getTransportSize());
			return true;
		    }
		}
		finally {
		    if (inputStream != null) {
			inputStream.close();
		    }
		}
	    }

	    // This discards any progress counted earlier, because the existing file was rejected.
	    _bytesDownloaded = 0;
	    EventLog.addLogEntry(LogSeverity.Information,
		    "Download invalid so deleting " + filePath.getName());
	    filePath.delete();
	}
	return false;
    }

    /**
     * Contains any processing that is required to be performed after downloading a reference data item. The default implementation of this method takes no action.
     *
     * @throws IOException If an I/O error occurs.
     */
    public void postDownload() throws IOException {
    }

    /**
     * Register to receive data downloaded event notifications.
     *
     * @param listener The listener to register.
     */
    public void registerDataDownloadedListener(
	    DataDownloadedEventListener listener) {
	_listenerSupport.registerListener(listener);
    }

    /**
     * Unregister previously registered data downloaded event listeners.
     *
     * @param listener The listener to unregister.
     */
    public void unregisterDataDownloadedListener(
	    DataDownloadedEventListener listener) {

	_listenerSupport.unregisterListener(listener);
    }

    /**
     * When overridden in a derived class, writes an add item instruction for the current item to the specified writer.
     *
     * @param executeFile The writer to which the instruction is written.
     * @throws IOException If an I/O error occurs.
     */
    public abstract void writeAddInstruction(Writer executeFile) throws IOException;
    
    /**
     * Writes an instruction for the current item to the specified writer. The instruction (if any) that is written depends on the update action associated with the current item.
     *
     * @param writer The writer to which the instruction is written.
     * @throws IOException If an I/O error occurs.
     */
    @Override
    public void writeInstruction(Writer writer) throws IOException {
	// A deleted item produces no instruction at all, whatever its action.
	if (!_itemDeleted)
	{
	    // If the item no longer exists on the server, no instruction is written for it.
	    ManifestItem manifestItem = getManifestItem();
	    
	    // Actions other than Add and Update write nothing.
	    switch (manifestItem.getAction()) {
	    case Add:
		writeAddInstruction(writer);
		break;
	    case Update:
		writeUpdateInstruction(writer);
		break;
	    default:
		break;
	    }
	}
    }

    /**
     * When overridden in a derived class, writes an update item instruction for the current item to the specified writer.
     *
     * @param executeFile The writer to which the instruction is written.
     * @throws IOException If an I/O error occurs.
     */
    public abstract void writeUpdateInstruction(Writer executeFile) throws IOException;

}
