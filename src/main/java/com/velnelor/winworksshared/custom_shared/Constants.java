/*
 * Holds the shared literal constants: relative service paths, request parameter names,
 * notification and intent extra keys, JSON formats and type hints, work-order status and lock
 * codes, field length limits, and enums for transfer kinds, vehicle elements and part validation.
 * Every member is static final or an enum, and no value is computed, so the class carries no state
 * and is only read.
 */
package com.velnelor.winworksshared.custom_shared;

public class Constants {

    // -----------------------------------------------------------------------------------------
    // For MobileServices
    public static final String MakeSuffix = "VehicleService.svc/VehicleService/make";
    /**
     * Relative paths of the form Service.svc/Service/operation with no leading slash; the
     * work-order save has two paths side by side, savewo and savewoV2.
     */
    public static final String ModelSuffix = "VehicleService.svc/VehicleService/models";
    public static final String YearSuffix = "VehicleService.svc/VehicleService/year";
    public static final String LoginSuffix = "ServerService.svc/ServerService/loginV2";
    public static final String LoginLiteSuffix = "ServerService.svc/ServerService/loginlite";
    public static final String CityStateZipSuffix = "VehicleService.svc/VehicleService/citiesstatezip";
    public static final String CustomersSuffix = "VehicleService.svc/VehicleService/customers";
    public static final String VehiclesSuffix = "VehicleService.svc/VehicleService/vehicles";
    public static final String VehicleSaveSuffix = "VehicleService.svc/VehicleService/vehicleupload";
    public static final String AllowVinDecodeSuffix = "VehicleService.svc/VehicleService/allowvindecode";
    public static final String DepartmentListOrderByNameSuffix = "DepartmentService.svc/DepartmentService/activedepartments";
    public static final String FileListByVehicleSuffix = "FileService.svc/FileService/filesbyvehicle";
    public static final String FileListByWorkOrderSuffix = "FileService.svc/FileService/filesbywo";
    public static final String InspectionTemplatesSuffix = "InspectionService.svc/InspectionService/templates";
    public static final String InspectionsByVehicleSuffix = "InspectionService.svc/InspectionService/inpectionsbyvehicle";
    public static final String InspectionsByWOSuffix = "InspectionService.svc/InspectionService/inpectionsbywo";
    public static final String InspectionUploadSuffix = "InspectionService.svc/InspectionService/inspectionsaveV3";
    public static final String InspectionByWOAndInspectNumSuffix = "InspectionService.svc/InspectionService/inpectionbywoandinspectnum";
    public static final String InspectionRemoveSuffix = "InspectionService.svc/InspectionService/inspectionremoveV2";
    public static final String PartsSuffix = "PartService.svc/PartService/parts";
    public static final String PartByPartNumberSuffix = "PartService.svc/PartService/partbypartnumber";
    public static final String PartByKitSuffix = "PartService.svc/PartService/partsbykitnumber";
    public static final String StandardTasksSuffix = "WorkOrderService.svc/WorkOrderService/stdtasks";
    public static final String StandardSubletsSuffix = "WorkOrderService.svc/WorkOrderService/stdsublets";
    public static final String WOEstJobsSuffix = "WorkOrderService.svc/WorkOrderService/woestjobs";
    public static final String WorkOrderGetSuffix = "WorkOrderService.svc/WorkOrderService/getwo";
    public static final String WorkOrderSaveSuffix = "WorkOrderService.svc/WorkOrderService/savewo";
    public static final String WorkOrderSaveSuffixV2 = "WorkOrderService.svc/WorkOrderService/savewoV2";
    public static final String WorkOrderOpenWOListSuffix = "WorkOrderService.svc/WorkOrderService/openwolist";
    public static final String WorkOrderReleaseLockSuffix = "WorkOrderService.svc/WorkOrderService/releasewolock";
    public static final String WorkOrderOverwriteLockSuffix = "WorkOrderService.svc/WorkOrderService/overridewolock";
    public static final String WorkOrderGetWithVehicleSuffix = "WorkOrderService.svc/WorkOrderService/getwowithvehicle";
    public static final String VendorListSuffix = "VendorService.svc/VendorService/vendors";
    public static final String VendorByIdSuffix = "VendorService.svc/VendorService/vendorbyid";
    public static final String VendorSaveSuffix = "VendorService.svc/VendorService/vendorsave";
    public static final String VendorSaveTaxStatusSuffix = "VendorService.svc/VendorService/vendortaxstatussave";
    public static final String FileUploadSuffix = "FileStreamingService.svc/FileStreamingService/fileupload";
    public static final String FileMetadataUpdateSuffix = "FileService.svc/FileService/updatefilemetadata";
    public static final String FileDeleteSuffix = "FileService.svc/FileService/deletefile";
    public static final String FileDownloadSuffix = "FileStreamingService.svc/FileStreamingService/filedownload";
    public static final String FileDownloadThumbnailSuffix = "FileStreamingService.svc/FileStreamingService/filedownloadthumbnail";
    public static final String HistorySuffix = "HistoryService.svc/HistoryService/history";

    // Request parameter names
    public static final String DescriptionParam = "description";
    /**
     * The values are camelCase strings, unlike the PascalCase constant names that hold them.
     */
    public static final String FileHandlerParam = "fileHandler";
    public static final String FleetParam = "fleet";
    public static final String InspectNumParam = "inspectNum";
    public static final String InspectionParam = "inspection";
    public static final String JobTypeParam = "jobType";
    public static final String LicPlateParam = "licPlate";
    public static final String NameParam = "name";
    public static final String PartNumberParam = "partNumber";
    public static final String PhoneParam = "phone";
    public static final String PriceTypeParam = "priceType";
    public static final String SearchStringParam = "searchString";
    public static final String VehicleIdParam = "vehicleId";
    public static final String VehicleObjectParam = "vehicle";
    public static final String VendorIdParam = "vendorId";
    public static final String VendorParam = "vendor";
    public static final String VinParam = "vin";
    public static final String WOListOptionsParam = "options";
    public static final String WONumberParam = "woNumber";
    public static final String WorkOrderParam = "workOrder";
    public static final String ZipParam = "zip";

    // For Notification / Broadcast names
    public static final String DUIDCookie = "duid";
    public static final String TokenCookie = "SessionToken";
    /**
     * From here to the end of this group, each value equals its own constant's name, so no two of
     * these notification names can be equal.
     */
    public static final String NotificationInspectionItemChanged = "NotificationInspectionItemChanged";
    public static final String NotificationInspectionItemStatusChanged = "NotificationInspectionItemStatusChanged";
    public static final String NotificationInspectionItemRequestedDrillDown = "NotificationInspectionItemRequestedDrillDown";
    public static final String NotificationInspectionItemRequestedCamera = "NotificationInspectionItemRequestedCamera";
    public static final String NotificationInspectionItemRequestedFullFileView = "NotificationInspectionItemRequestedFullFileView";
    public static final String NotificationFileHandlerChanged = "NotificationFileHandlerChanged";
    public static final String NotificationUploaderDidFinishUploading = "NotificationUploaderDidFinishUploading";
    public static final String NotificationUploaderDidFail = "NotificationUploaderDidFail";
    public static final String NotificationUploaderStarting = "NotificationUploaderStarting";

    // For Extras when using an Intent
    public static final String ExtraErrorMessage = "ErrorMessage";
    /**
     * Most of these values drop the Extra prefix, so a key is not the same as its constant's name.
     */
    public static final String ExtraFileListControllerId = "FileListControllerId";
    public static final String ExtraFileIndex = "FileIndex";
    public static final String ExtraIsLinkedToWorkOrder = "ExtraIsLinkedToWorkOrder";
    public static final String ExtraIsScrollableFile = "IsScrollableFile";
    public static final String ExtraIsIcon = "IsIcon";
    public static final String ExtraInspectionIndex = "InspectionIndex";
    public static final String ExtraInspectionItemIndex = "InspectionItemIndex";

    // Delimiter for serialized id lists
    public static final String IdDelimiter = "╕";

    // File extensions
    public static final String PdfExt = "PDF";
    /**
     * Extensions are upper-case with no leading dot, so a name such as photo.jpg only matches
     * after its extension is split off at the dot and upper-cased.
     */
    public static final String DefaultImageExt = "JPG";
    public static final String IosVideoExt = "MOV";
    public static final String DefaultVideoExt = "MP4";

    /**
     * Kinds of file transfer: full download, thumbnail download, upload, delete and metadata
     * upload.
     */
    public static enum CommType{ Download, ThumbnailDownload, Upload, Delete, MetaUpload}

    // -----------------------------------------------------------------------------------------

    public static final String JSONBooleanTrue = "True";

    /**
     * Patterns in java.text.SimpleDateFormat letters: the JSON one uses a 24-hour clock down to
     * seconds, and the display one shows month, day and four-digit year separated by slashes.
     */
    public static final String JSONDateFormat = "yyyy-MM-dd HH:mm:ss";
    public static final String DisplayDateFormat = "MM/dd/yyyy";

    /**
     * Capitalized field names for serialized key/value pairs.
     */
    public static final String JSONKey = "Key";
    public static final String JSONValue = "Value";

    /**
     * Type hints in the Name:#Namespace form that WCF JSON serialization uses, one for a task and
     * one for a sublet.
     */
    public static final String JsonTaskType = "Task:#AutoShopWebService";
    public static final String JsonSubletType = "Sublet:#AutoShopWebService";

    /**
     * Kept as the string "-1" rather than an int.
     */
    public static final String NewWONumber = "-1";

    /**
     * Status codes are not contiguous: estimate is 0, open is 1 and closed is 5, and nothing here
     * defines 2 to 4.
     */
    public static final int OpenStatus = 1;
    public static final int EstimateStatus = 0;
    public static final int ClosedStatus = 5;

    // Work order lock states
    public static final int UnLocked = 0;
    /**
     * Lock states run from 0 to 3 with no gaps, and 0 is the only unlocked value.
     */
    public static final int SelfLocked = 1;
    public static final int MobileLocked = 2;
    public static final int ASWLocked = 3;

    /**
     * Maximum character counts per field; for example, 2 fits a two-letter state code, and 10 fits
     * five digits, a hyphen and four more digits.
     */
    public static final int MaxCustNameLength = 26;
    public static final int MaxAddress1Length = 32;
    public static final int MaxAddress2Length = 16;
    public static final int MaxCityLength = 16;
    public static final int MaxStateLength = 2;
    public static final int MaxZipLength = 10;
    public static final int MaxContactLength = 16;
    public static final int MaxCustPhoneLength = 18;
    public static final int MaxAcctNoLength = 16;
    public static final int MaxEmailLength = 50;

    /**
     * 20 is above the 17 characters of a standard VIN, so a full VIN fits.
     */
    public static final int MaxVinLength = 20;
    public static final int MaxFleetLength = 16;
    public static final int MaxPlateLength = 8;
    public static final int MaxOdometerLength = 9;
    public static final int MaxProdDateLength = 5;

    public static final int MaxTaskDescLength = 32;

    public static final int MaxPhoneDescLength = 12;
    public static final int MaxFaxLength = 12;

    public static final int MaxFileDescLength = 50;

    public static enum ElementType {
        /**
         * The constants are lowercase, so name() returns year, make or model exactly as written.
         */
        year,
        make,
        model,
    }

    public static final int NewMainImageFileId = 10000;

    // Parts
    public static final String PartMinCostOrPrice = "-9999.99";
    /**
     * A cost or price floor kept as a decimal string rather than a number.
     */
    public static final int MaxPartNumberLength = 16;
    public static final int MaxPartDescriptionLength = 24;

    // Part price types
    public static final String[] PriceTypes = {"R", "W","C", "S"};

    // Part validation results
    public static enum PartValidationErrors
    {
        /**
         * Declaration order fixes ordinal(): None is 0 and InvalidPrice is 7, so inserting a value
         * shifts every later ordinal.
         */
        None,
        Warning,
        MissingPartNumber,
        MissingDescription,
        InvalidQty,
        QtyNeedsToBeRounded,
        InvalidCost,
        InvalidPrice,
    }

    /**
     * Default texts for newly created vehicles and customers; the customer text is all upper-case.
     */
    public static final String NewVehicleDescription = "New vehicle";
    public static final String NewCustomerName = "NEW CUSTOMER";

    /**
     * Seven zero characters held as a string, so the leading zeros are kept.
     */
    public static final String NewObjectSevenCharId = "0000000";
    /**
     * Includes the trailing period, so it equals only text that ends with one too.
     */
    public static final String InvalidSessionTokenError = "Invalid session token.";
    /**
     * Has the shape that .NET data-contract serialization gives the backing field of an
     * auto-property named Message.
     */
    public static final String ServerError = "<Message>k__BackingField";

    /**
     * A fraction rather than a percent: 0.25 means one quarter.
     */
    public static final double MaxUIElementSizePercentage = 0.25;
    /**
     * Kept as a raw int rather than built from named flags.
     */
    public static final int StdTextInputType = 4240;
}
