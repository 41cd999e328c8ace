package com.milavik.de.contact.tasks;

import Snow.ANN_GRAPHIC_STRUCT;
import Snow.SANN_POINT;
import Snow.SANN_RECT;
import Snow.SnowAnn;
import Snow.Snowbnd;

import com.dstawd.ecomm.util.StorageUtils;
import com.milavik.awd.nsaft.AFTClient;
import com.milavik.awd.nsaft.AFTException;
import com.milavik.awddom.DocHelper;
import com.milavik.de.ReturnCode;
import com.milavik.de.contact.util.AWDAnnotation;
import com.milavik.de.contact.util.Base64_1;
import com.milavik.de.contact.util.ImageHelper;
import com.milavik.de.contact.util.XMLHelpers;
import com.milavik.deloader.DELoader2;

import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;
import java.util.BitSet;
import java.util.List;
import java.util.Vector;

import org.dom4j.Element;

/**
 *  Object that holds all the handling and processing of AftGetMerge
 */
public class AftGetMerge extends ComponentBase {

    /**
     *  For Java Serialization
     */
    private final static long serialVersionUID = 1;

    final static String CLASS_NAME = "com.milavik.de.contact.tasks.AftGetMerge";

    /**
     *  Delimiter that ends each annotation in the annotation data
     */
    final private static String ANNOTATION_END = "||";

    /**
     *  Identifies the character the terminates a line
     */
    final private static String LINE_END = "\r\n";

    /**
     *  XPath of the source request nodes, set from the configuration in restore
     */
    private String m_strSource = "//AFTSourceRequest/getDocument";

    /**
     *  Ordered Dither Matrix.
     */
    private final static int[][] m_d2 = {{0, 128, 32, 160},
            {192, 64, 224, 96},
            {48, 176, 16, 144},
            {240, 112, 208, 80}};

    /**
     *  Foreground red color, used to highlight text in blackout/mask annotations
     *
     */
    private static final int m_iMaskFrgdColor1 = 180;

    /**
     *  Foreground green color, used to highlight text in blackout/mask annotations
     *
     */
    private static final int m_iMaskFrgdColor2 = 180;

    /**
     *  Foreground blue color used to highlight text in blackout/mask annotations
     *
     */
    private static final int m_iMaskFrgdColor3 = 180;

    /**
     *  Background red color used to highlight background annotations
     *
     */
    private static final int m_iMaskBkgdColor1 = 180;

    /**
     *  Background green color used to highlight background annotations
     *
     */
    private static final int m_iMaskBkgdColor2 = 180;

    /**
     *  Background blue color used to highlight background annotations
     *
     */
    private static final int m_iMaskBkgdColor3 = 180;

    /**
     *  Constructor for AftGetMerge
     */
    public AftGetMerge() {
        m_strName = "AftGetMerge";
    }

    /**
     *  Handles the AftGetMerge
     *
     */
    public final ReturnCode execute(Element rootElement) {
        ReturnCode ret_code = new ReturnCode("AftGetMerge");
        Snowbnd snowbndImg = null;
        DataInputStream fs = null;
        DataInputStream ds = null;
        DataInputStream fs2 = null;
        Vector graphics = null;
        Vector tempGraphics = null;
        Element annotations = null;
        Element createdElement = null;
        Panel panel = null;
        AFTClient aftclient = null;
        byte[] mergeData = null;
        byte[] sourceData = null;
        byte[] annotationData = null;
        byte[] myData = null;
        byte[] buffer = null;
        String overLays = "";
        String mergedFileName = "";
        String fileAttribute = null;
        String sourceFileName = null;
        String encodeAttribute = "";
        int pages = 0;
        int fileIndexCount = 0;
        int compression = 0;
        int annotationStreamLength = 0;
        String watermark = null;
        String sourceName = null;
        String sourceCacheKey = null;
        String mergeFileName = null;
        String annotationName = null;
        String mergeName = null;
        String mergeCacheKey = null;
        String sourceFile = null;
        int sourceFileSize = 0;
        int bytes_read = 0;
        List aftSourceNodes = null;
        try {
            aftSourceNodes = rootElement.selectNodes(m_strSource);
            if ((aftSourceNodes != null) && (aftSourceNodes.size() > 0)) {
                for (int i = 0; i < aftSourceNodes.size(); i++) {
                    Element aftSourceElement = (Element) aftSourceNodes.get(i);
                    String hostName = XMLHelpers.getNodeValue(aftSourceElement, "hostAddress");
                    int hostPort = XMLHelpers.getNodeIntegerValue(aftSourceElement, "port", 0);
                    String userID = XMLHelpers.getNodeValue(aftSourceElement, "userID");
                    String userPW = XMLHelpers.getNodeValue(aftSourceElement, "password");
                    boolean trace = XMLHelpers.getNodeBooleanValue(aftSourceElement, "trace", false);
                    boolean encode = XMLHelpers.getNodeBooleanValue(aftSourceElement, "encode", false);
                    int userClearance = XMLHelpers.getNodeIntegerValue(aftSourceElement, "userSecurityLevel", 0);
                    String convert = XMLHelpers.getNodeValue(aftSourceElement, "convertTo");
                    int seq = XMLHelpers.getNodeIntegerValue(aftSourceElement, "sequence", 0);
                    int fileCnt = XMLHelpers.getNodeIntegerValue(aftSourceElement, "fileIndexCount", 0);
                    sourceName = null;
                    sourceCacheKey = null;
                    sourceFileName = null;
                    fileAttribute = null;
                    compression = 0;
                    annotationName = null;
                    watermark = null;
                    annotations = null;
                    mergeName = null;
                    mergeCacheKey = null;
                    Element source = (Element) aftSourceElement.selectSingleNode("source");
                    if (source != null) {
                        String temp = source.attributeValue("compression");
                        sourceName = source.attributeValue("name");
                        sourceCacheKey = source.attributeValue("cacheKey");
                        sourceFileName = source.attributeValue("fileName");
                        fileAttribute = source.attributeValue("blackAndWhite", "N");
                        if ((temp != null) && (temp.length() > 0)) {
                            try {
                                compression = Integer.parseInt(temp);
                            } catch (NumberFormatException _nfe) {
                                compression = 0;
                            }
                        }
                    }
                    // check to see if there is an annotation
                    try {
                        Element annotation = (Element) aftSourceElement.selectSingleNode("annotation");
                        if (annotation != null) {
                            annotationName = annotation.attributeValue("name");
                            watermark = annotation.attributeValue("watermark");
                            annotations = (Element) aftSourceElement.selectSingleNode("annotations");
                        }
                    } catch (Exception e) {
                    }
                    try {
                        Element merge = (Element) aftSourceElement.selectSingleNode("merge");
                        if (merge != null) {
                            mergeName = merge.attributeValue("name");
                            mergeCacheKey = merge.attributeValue("cacheKey");
                        }
                    } catch (Exception e) {
                    }
                    // now fire away all the information collected above
                    if (aftclient != null) {
                        aftclient.logout();
                        aftclient.closeConnection();
                        aftclient = null;
                    }
                    aftclient = new AFTClient(hostName, hostPort);
                    if (aftclient != null) {
                        aftclient.setTracing(trace);
                        aftclient.login(userID, userPW);
                        if ((sourceName != null) && (sourceName.length() > 0)) {
                            // now get the image data
                            ByteArrayOutputStream out1 = new ByteArrayOutputStream();
                            aftclient.retrieveDocument(sourceName, out1);
                            sourceData = out1.toByteArray();
                            out1 = null;
                        }
                        if ((annotationName != null) && (annotationName.length() > 0)) {
                            // now we get the data requested from aft
                            ByteArrayOutputStream out2 = new ByteArrayOutputStream();
                            aftclient.retrieveDocument(annotationName, out2);
                            annotationData = out2.toByteArray();
                            out2 = null;
                        }
                        // the client has asked for an image, annotation and we will return an image
                        // and annotations that are merged together
                        if ((mergeName != null) && (mergeName.length() > 0)) {
                            if ((sourceName != null) && (sourceName.length() > 0) && (annotationName != null) &&
                                    (annotationName.length() > 0)) {
                                // do the annotations first
                                if (annotationData != null) {
                                    createdElement = aftSourceElement.addElement("annotationSize");
                                    if (createdElement != null)
                                        createdElement.setText(String.valueOf(annotationData.length));
                                    ret_code.setCode(0);
                                    ret_code.setDescription("Annotation was retrieved");
                                } else {
                                    createdElement = aftSourceElement.addElement("error");
                                    Element description = createdElement.addElement("description");
                                    description.setText("Failed to retrieve the annotation");
                                    Element code = createdElement.addElement("code");
                                    code.setText("3");
                                    ret_code.setCode(3);
                                    ret_code.setDescription("Failed to retrieve the annotation");
                                }
                                if (sourceData != null) {
                                    // do the images now
                                    createdElement = aftSourceElement.addElement("documentSize");
                                    if (createdElement != null)
                                        createdElement.setText(String.valueOf(sourceData.length));
                                    ret_code.setCode(0);
                                    ret_code.setDescription("Document was retrieved");
                                    if (sourceData != null) {
                                        ByteArrayInputStream in3 = new ByteArrayInputStream(sourceData);
                                        fs = new DataInputStream(in3);
                                        in3 = null;
                                    }
                                    if (annotationData != null) {
                                        ByteArrayInputStream in4 = new ByteArrayInputStream(annotationData);
                                        ds = new DataInputStream(in4);
                                        in4 = null;
                                    }
                                    if ((sourceData != null) && (annotationData != null)) {
                                        mergeData = mergeImageAndAnnotations(fs, ds, annotations, userClearance, compression, watermark,
                                                sourceFileName, fileAttribute, seq, fileCnt);
                                        fs = null;
                                        ds = null;
                                        annotations = null;
                                        if (mergeData != null) {
                                            createdElement = aftSourceElement.addElement("mergeSize");
                                            if (createdElement != null)
                                                createdElement.setText(String.valueOf(mergeData.length));
                                            createdElement = aftSourceElement.addElement("mergedFileName");
                                            if (createdElement != null)
                                                createdElement.setText(String.valueOf(sourceFileName));
                                            ret_code.setCode(0);
                                            ret_code.setDescription("Document and Annotation was merged");
                                            if (sourceFileName == null) {
                                                if ((convert != null) && (convert.length() > 0) && (!convert.equalsIgnoreCase("NONE"))) {
                                                    ImageHelper IH = new ImageHelper();
                                                    int pixelDepth = 0;
                                                    Element imageElement = aftSourceElement;
                                                    Element convertToElem = null;
                                                    convertToElem = (Element) aftSourceElement.selectSingleNode("convertTo");
                                                    if (convertToElem != null) {
                                                        String xPixelDpi = convertToElem.attributeValue("xdpi");
                                                        String yPixelDpi = convertToElem.attributeValue("ydpi");
                                                        String quality = convertToElem.attributeValue("quality");
                                                        String imageWidth = convertToElem.attributeValue("width");
                                                        String imageHeight = convertToElem.attributeValue("height");
                                                        int xPixeldpi = 0;
                                                        int yPixeldpi = 0;
                                                        int jpegQuality = 0;
                                                        int width = 0;
                                                        int height = 0;
                                                        if ((xPixelDpi != null) && (xPixelDpi.length() > 0))
                                                            xPixeldpi = Integer.parseInt(xPixelDpi);
                                                        if ((yPixelDpi != null) && (yPixelDpi.length() > 0))
                                                            yPixeldpi = Integer.parseInt(yPixelDpi);
                                                        if ((quality != null) && (quality.length() > 0))
                                                            jpegQuality = Integer.parseInt(quality);
                                                        if ((imageWidth != null) && (imageWidth.length() > 0))
                                                            width = Integer.parseInt(imageWidth);
                                                        if ((imageHeight != null) && (imageHeight.length() > 0))
                                                            height = Integer.parseInt(imageHeight);
                                                        IH.setXDpi(xPixeldpi);
                                                        IH.setYDpi(yPixeldpi);
                                                        IH.setQuality(jpegQuality);
                                                        IH.setWidth(width);
                                                        IH.setHeight(height);
                                                        try {
                                                            pixelDepth = Integer.parseInt(convert);
                                                            buffer = IH.convertImage(mergeData, pixelDepth);
                                                            if (buffer == null) {
                                                                imageElement.addAttribute("warning", "Not a supported Image Type");
                                                                ret_code.setDescription("Error converting the image");
                                                                ret_code.setCode(4);
                                                            } else
                                                                mergeData = buffer;
                                                            buffer = null;
                                                            IH = null;
                                                        } catch (Exception _ex) {
                                                            buffer = IH.convertImage(mergeData, convert);
                                                            if (buffer == null) {
                                                                imageElement.addAttribute("warning", "Not a supported Image Type");
                                                                ret_code.setDescription("Error converting the image");
                                                                ret_code.setCode(4);
                                                            } else
                                                                mergeData = buffer;
                                                            buffer = null;
                                                            IH = null;
                                                        }
                                                    }
                                                }
                                                if ((mergeCacheKey != null) && (mergeCacheKey.length() > 0)) {
                                                    if (DELoader2.getLogger().isOn(2))
                                                        DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "Putting Merge image in cache: " + "Cache Key: " + mergeCacheKey);
                                                    if (encode) {
                                                        if (DELoader2.getLogger().isOn(2))
                                                            DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "Encoding the data");
                                                        String encodedData = Base64_1.encodeBytes(mergeData);
                                                        StorageUtils.setStoredData(m_eus, mergeCacheKey, encodedData);
                                                        encodedData = null;
                                                    } else {
                                                        ByteArrayOutputStream bo = new ByteArrayOutputStream(mergeData.length);
                                                        if (DELoader2.getLogger().isOn(2))
                                                            DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "Not encoding the data");
                                                        bo.write(mergeData, 0, mergeData.length);
                                                        StorageUtils.setStoredData(m_eus, mergeCacheKey, bo);
                                                        bo = null;
                                                    }
                                                } else {
                                                    createdElement = aftSourceElement.addElement("mergeData");
                                                    if (encode)
                                                        createdElement.addCDATA(Base64_1.encodeBytes(mergeData));
                                                    else
                                                        createdElement.setText(new String(mergeData, StandardCharsets.ISO_8859_1));
                                                }
                                            }   // END file format check
                                            buffer = null;
                                            fs = null;
                                            ds = null;
                                            annotations = null;
                                            mergeData = null;
                                        } else {
                                            // create the element information
                                            createdElement = aftSourceElement.addElement("error");
                                            Element description = createdElement.addElement("description");
                                            // set the description
                                            description.setText("Failed to merge the document and the annotation");
                                            // element for the error code
                                            Element errCode = createdElement.addElement("code");
                                            // set the error code
                                            errCode.setText("3");
                                            ret_code.setCode(3);
                                            ret_code.setDescription("Failed to merge the document and the annotation");
                                        }
                                    } else {
                                        // create the element information
                                        createdElement = aftSourceElement.addElement("error");
                                        Element description = createdElement.addElement("description");
                                        // set the description
                                        description.setText("Failed to merge the document and the annotation");
                                        // element for the error code
                                        Element errCode = createdElement.addElement("code");
                                        // set the error code
                                        errCode.setText("3");
                                        ret_code.setCode(3);
                                        ret_code.setDescription("Failed to merge the document and the annotation");
                                    }
                                } else {
                                    createdElement = aftSourceElement.addElement("error");
                                    Element description = createdElement.addElement("description");
                                    description.setText("Failed to retrieve the document");
                                    Element code = createdElement.addElement("code");
                                    code.setText("3");
                                    ret_code.setCode(3);
                                    ret_code.setDescription("Failed to retrieve the document");
                                }
                            }
                            aftclient.logout();
                            aftclient.closeConnection();
                            aftclient = null;
                            continue;
                        }   // MERGE IS COMPLETE
                        if ((sourceName != null) && (sourceName.length() > 0)) {
                            if (sourceData != null) {
                                if (sourceFileName != null) {
                                    if (sourceData != null) {
                                        ds = new DataInputStream(new ByteArrayInputStream(sourceData));
                                    }
                                    myData = mergeImageAndAnnotations(ds, null, annotations, userClearance, compression, watermark,
                                            sourceFileName, fileAttribute, seq, fileCnt);
                                    ds = null;
                                    annotations = null;
                                    if (myData != null) {
                                        createdElement = aftSourceElement.addElement("documentSize");
                                        if (createdElement != null)
                                            createdElement.setText(String.valueOf(myData.length));
                                        createdElement = aftSourceElement.addElement("fileName");
                                        if (createdElement != null)
                                            createdElement.setText(String.valueOf(sourceFileName));
                                        ret_code.setCode(0);
                                        ret_code.setDescription("Document was retrieved");
                                        myData = null;
                                    } else {
                                        createdElement = aftSourceElement.addElement("error");
                                        Element description = createdElement.addElement("description");
                                        description.setText("Failed to retreive the document.");
                                        Element errCode = createdElement.addElement("code");
                                        errCode.setText("3");
                                        ret_code.setCode(3);
                                        ret_code.setDescription("Failed to retrieve the document.");
                                    }
                                } else {
                                    ret_code.setCode(0);
                                    ret_code.setDescription("Document was retrieved");
                                    if ((convert != null) && (convert.length() > 0) && (!convert.equalsIgnoreCase("NONE"))) {
                                        ImageHelper IH = new ImageHelper();
                                        int pixelDepth = 0;
                                        Element imageElementEnd = aftSourceElement;
                                        Element convertToElem = null;
                                        convertToElem = (Element) aftSourceElement.selectSingleNode("convertTo");
                                        if (convertToElem != null) {
                                            String xPixelDpi = convertToElem.attributeValue("xdpi");
                                            String yPixelDpi = convertToElem.attributeValue("ydpi");
                                            String quality = convertToElem.attributeValue("quality");
                                            String imageWidth = convertToElem.attributeValue("width");
                                            String imageHeight = convertToElem.attributeValue("height");
                                            int xPixeldpi = 0;
                                            int yPixeldpi = 0;
                                            int jpegQuality = 0;
                                            int width = 0;
                                            int height = 0;
                                            if ((xPixelDpi != null) && (xPixelDpi.length() > 0))
                                                xPixeldpi = Integer.parseInt(xPixelDpi);
                                            if ((yPixelDpi != null) && (yPixelDpi.length() > 0))
                                                yPixeldpi = Integer.parseInt(yPixelDpi);
                                            if ((quality != null) && (quality.length() > 0))
                                                jpegQuality = Integer.parseInt(quality);
                                            if ((imageWidth != null) && (imageWidth.length() > 0))
                                                width = Integer.parseInt(imageWidth);
                                            if ((imageHeight != null) && (imageHeight.length() > 0))
                                                height = Integer.parseInt(imageHeight);
                                            IH.setXDpi(xPixeldpi);
                                            IH.setYDpi(yPixeldpi);
                                            IH.setQuality(jpegQuality);
                                            IH.setWidth(width);
                                            IH.setHeight(height);
                                            try {
                                                pixelDepth = Integer.parseInt(convert);
                                                buffer = IH.convertImage(sourceData, pixelDepth);
                                                if (buffer == null) {
                                                    imageElementEnd.addAttribute("warning", "Not a supported Image Type");
                                                    ret_code.setDescription("Error converting the image");
                                                    ret_code.setCode(4);
                                                } else
                                                    sourceData = buffer;
                                                buffer = null;
                                                IH = null;
                                            } catch (Exception _ex) {
                                                buffer = IH.convertImage(sourceData, convert);
                                                if (buffer == null) {
                                                    imageElementEnd.addAttribute("warning", "Not a supported Image Type");
                                                    ret_code.setDescription("Error converting the image");
                                                    ret_code.setCode(4);
                                                } else
                                                    sourceData = buffer;
                                                buffer = null;
                                                IH = null;
                                            }
                                        }
                                    }
                                    if ((sourceCacheKey != null) && (sourceCacheKey.length() > 0)) {
                                        if (DELoader2.getLogger().isOn(2))
                                            DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "Putting Source in cache: " + "Cache Key: " + sourceCacheKey);
                                        if (encode) {
                                            if (DELoader2.getLogger().isOn(2))
                                                DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "Encoding the data");
                                            String encodedData = Base64_1.encodeBytes(sourceData);
                                            StorageUtils.setStoredData(m_eus, sourceCacheKey, encodedData);
                                            encodedData = null;
                                        } else {
                                            ByteArrayOutputStream bo = new ByteArrayOutputStream(sourceData.length);
                                            if (DELoader2.getLogger().isOn(2))
                                                DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "Not encoding the data");
                                            bo.write(sourceData, 0, sourceData.length);
                                            StorageUtils.setStoredData(m_eus, sourceCacheKey, bo);
                                            bo = null;
                                        }
                                    } else {
                                        Element sourceDataElem = aftSourceElement.addElement("sourceData");
                                        if (encode)
                                            sourceDataElem.addCDATA(Base64_1.encodeBytes(sourceData));
                                        else
                                            sourceDataElem.setText(new String(sourceData));
                                    }
                                }
                            } else {
                                // create the element information
                                createdElement = aftSourceElement.addElement("error");
                                Element description = createdElement.addElement("description");
                                // set the description
                                description.setText("Failed to retrieve the document");
                                // element for the error code
                                Element errCode = createdElement.addElement("code");
                                // set the error code
                                errCode.setText("3");
                                ret_code.setCode(3);
                                ret_code.setDescription("Failed to retrieve the document");
                            }
                        }
                    } else {
                        createdElement = aftSourceElement.addElement("error");
                        Element description = createdElement.addElement("description");
                        description.setText("Failed to create AFTClient");
                        Element errCode = createdElement.addElement("code");
                        errCode.setText("2");
                        ret_code.setCode(2);
                        ret_code.setDescription("Failed to create AFTClient");
                    }
                    sourceData = null;
                    annotationData = null;
                    graphics = null;
                    tempGraphics = null;
                }    // END LOOP
            } else {
                ret_code.setCode(1);
                ret_code.setDescription("Source Node(s) not found");
            }
        } catch (AFTException e) {
            ret_code.setCode(998);
            ret_code.setDescription("AFTException caught: " + e.toString());
        } catch (Exception e) {
            ret_code.setCode(998);
            ret_code.setDescription("Exception caught: " + e.toString());
        }
        try {
            if (aftclient != null) {
                aftclient.logout();
                aftclient.closeConnection();
            }
        } catch (AFTException e) {
            ret_code.setCode(998);
            ret_code.setDescription("AFTException caught: " + e.toString());
        }
        graphics = null;
        tempGraphics = null;
        return ret_code;
    }

    /**
     *  Restores the Transaction by converting the blob of data into an instance of this object.
     *
     *@param  strData blob of data converted from ObjectFile
     */
    public final void restore(String strData) {
        Element config = null;
        int lastIndex = strData.length();
        char lastChar = strData.charAt(lastIndex - 1);
        try {
            // strip a trailing NUL terminator before parsing
            if (lastChar == 0)
                m_domDoc = DocHelper.parseText(strData.substring(0, lastIndex - 1));
            else
                m_domDoc = DocHelper.parseText(strData);
            config = (Element) m_domDoc.selectSingleNode("config");
            m_strSource = XMLHelpers.getNodeValue(config, "sourceNode");
        } catch (org.dom4j.DocumentException _de) {
            // unparsable configuration leaves the default source path in place
        }
    }

    /**
     * Method was developed to be a helper class for AFTGetMerge
     *
     * @param fs Image file input data stream
     * @param ds Annotations file input data stream
     * @param annotations Element that contains which annotation types that were applied
     * @param userClearance integer of the user security level
     * @param compression the compression type used when saving the image
     * @param watermark The watermark text
     * @param filename Specifies the filename to use. If null then return byte array
     * @param blackAndWhite The flag defining black and white image
     * @param sequence The 1-based page number to decompress
     * @param fileIndexCount The integer of the number of pages in the document
     * @return byte array of merged image and annotations, else null
    */
    public byte[] mergeImageAndAnnotations(DataInputStream fs, DataInputStream ds, Element annotations, int userClearance, int compression,
                                           String watermark, String filename, String blackAndWhite, int sequence, int fileIndexCount) {
        Snowbnd snowbndImg = null;
        Vector graphics = null;
        BitSet annotationDisplayed = null;
        int sec_no_ann = -1;
        int loadRc = -1;
        SnowAnn snowboundAnnotations = null;
        Vector tempGraphics = null;
        Font font = null;
        byte[] buffer = null;
        // Create the image from the file input stream
        snowbndImg = createSnowboundImageFromFile(fs, sequence, fileIndexCount);
        if (snowbndImg == null)
            return null;
        // get the annotations from file input stream
        if (ds != null) {
            // determine which annotation types are displayed
            annotationDisplayed = getAnnotations(annotations);
            tempGraphics = null;
            snowboundAnnotations = new SnowAnn(snowbndImg.getWidth(), snowbndImg.getHeight());
            try {
                // load annotations from the stream into the SnowAnn
                loadRc = loadAnnotations(ds, annotationDisplayed, tempGraphics, snowboundAnnotations, userClearance);
                if (loadRc == -1) {
                    // no annotation was displayed
                    snowboundAnnotations = null;
                } else {
                    if (loadRc != 0)
                        return null;
                    else {
                        graphics = null;
                        font = getFont(snowboundAnnotations);
                    }
                }
            } catch (Exception e) {
                if (ds != null) {
                    ds = null;
                }
                graphics = null;
                tempGraphics = null;
                return buffer;
            }
            // have image and annotations now we can merge
            Panel panel = new Panel();
            try {
                if (snowboundAnnotations != null)
                    buffer = mergeAnnotations(snowbndImg, snowboundAnnotations, panel, font, compression, watermark,
                                              filename, blackAndWhite);
                else
                    buffer = getImageWithoutAnn(snowbndImg, snowboundAnnotations, panel, font, compression, watermark, filename, blackAndWhite);
            } catch (Exception e) {
                graphics = null;
                tempGraphics = null;
                ds = null;
                buffer = null;
            } finally {
                panel = null;
            }
        } else
            buffer = getImageWithoutAnn(snowbndImg, snowboundAnnotations, new Panel(), font, compression, watermark, filename, blackAndWhite);
        snowbndImg = null;
        font = null;
        tempGraphics = null;
        return buffer;
    }

    /**
     * Method that is called when the annotation input stream is null
     *
     * @param snb Image as converted by Snowbound
     * @param anns The Annotations as converted by Snowbound
     * @param container The container used for drawing
     * @param font The Font to use to create the image
     * @param compression The compression type used when saving
     * @param watermark The watermark text
     * @param filename The name of the file to be saved
     * @param blackAndWhite The flag defining black and white image
     * @return byte array of annotations and image or null
    */
    private byte[] getImageWithoutAnn(final Snowbnd snb, final SnowAnn anns, final Panel container, final Font font,
                                      final int compression, final String watermark, final String filename, String blackAndWhite) {
        int savedLength = -1;
        int saveSize = -1;
        int imageSaveSize = -1;
        byte[] buffer = null;
        byte[] saveBuffer = null;
        // a color image requested as black and white goes through the dither merge
        if (blackAndWhite.equalsIgnoreCase("y") && (snb.getBitsPerPixel() > 1)) {
            try {
                buffer = mergeAnnotations(snb, anns, container, font, compression, watermark, filename, blackAndWhite);
                saveBuffer = null;
            } catch (Exception e) {
                buffer = null;
                return buffer;
            } finally {
                saveBuffer = null;
            }
            return buffer;
        } else {
            // line length = 4 multiple
            imageSaveSize = 100; // size per line
            saveSize = (size_for_long(snb.getWidth(), snb.getBitsPerPixel()) * snb.getHeight()) + 1000;
            saveBuffer = new byte[saveSize];
            if (filename != null) {
                // save the picture to disk
                savedLength = snb.IMG_save_bitmap(filename, compression);
            } else // save the picture to memory
                savedLength = snb.IMG_save_bitmap(saveBuffer, compression);
            if (savedLength > 0)
                return java.util.Arrays.copyOf(saveBuffer, savedLength);
            else {
                buffer = null;
                return buffer;
            }
        }
    }

    /**
     *  Computes the scan line size in bytes, padded to a multiple of 4
     *
     * @param originalSize int of the line width in pixels
     * @param bits_per_pixel bits per pixel dependant upon the bit depth
     * @return int value of the byte line size
    */
    private int size_for_long(int originalSize, int bits_per_pixel) {
        int orig_size = originalSize;
        if (bits_per_pixel == 1)
            orig_size = (orig_size + 7) / 8;
        else {
            if (bits_per_pixel == 24)
                orig_size *= 3;
            else {
                if (bits_per_pixel == 32)
                    orig_size *= 4;
            }
        }
        while ((orig_size & 3) != 0)
            ++orig_size;
        return orig_size;
    }

    /**
     * Method to get color bits for annotations. converts the BufferedImage into
     * a DIB for use with the IMGLOW function
     *
     * @param image BufferedImage to be converted to byte pixels for merging annotations
     * @param y_start Start position in pixels for the scan lines
     * @param buffer Array of bytes to store the scan line
     * @param image_width Integer of the image width in pixels
     * @param buffer_size Integer of the buffer size
     * @param number_lines Integer of the scan lines to convert
     * @param snb Instance of the image in Snowbound
     * @return result of the last IMGLOW_put_raster call
    */
    private int getDIBitsColor(BufferedImage image, int y_start, byte[] buffer, int image_width, int buffer_size, int number_lines,
                               Snowbnd snb) {
        Raster raster = null;
        DataBufferInt iBuff = null;
        int j;
        int k = 0;
        int y_pos = 0;
        int x_pos = 0;
        int ret;
        // index of buffer
        int idx;
        int sample;
        ret = 0;
        // following converts the image into a byte array named buffer
        raster = image.getData(new java.awt.Rectangle(0, y_start, image_width, number_lines));
        iBuff = (DataBufferInt) raster.getDataBuffer();
        try {
            for (y_pos = 0; y_pos < number_lines; ++y_pos) {
                ret = 0;
                // set the buffer that will convert a line and set to -1 on each line
                for (j = 0; j < buffer_size + 10; ++j) {
                    buffer[j] = -1;
                }
                idx = 0;
                for (x_pos = 0; x_pos < image_width; ++x_pos) {
                    sample = iBuff.getElem(k++);            // get int data for line
                    // now put the int values in the buffer
                    buffer[idx++] = (byte) sample;
                    buffer[idx++] = (byte) (sample >> 8);
                    buffer[idx++] = (byte) (sample >> 16);
                }
                ret = snb.IMGLOW_put_raster(y_start++, buffer);
            }
            iBuff = null;
        } catch (Error e) {
            e.printStackTrace();
        } catch (ArrayIndexOutOfBoundsException aie) {
            if (DELoader2.getLogger().isOn(8)) {
                StringBuffer sb = new StringBuffer(256);
                sb.append("x_pos = ");
                sb.append(String.valueOf(x_pos));
                sb.append(" y_pos = ");
                sb.append(String.valueOf(y_pos));
                sb.append("\r\n");
                sb.append(aie.getMessage());
                DELoader2.getLogger().log(8, CLASS_NAME, "getDIBitsColor()", sb.toString());
                sb = null;
            }
        }
        return ret;
    }

    /**
     * Reads in annotation string and load the appropriate annotations into a
     * SnowAnn. Annotations in the data are separated by ||.
     *
     * @param ds DataInputStream containing the annoations as a string
     * @param displayAnnotations bitset containing which annotations to use
     * @param graphics Not used
     * @param anns The Annotations as converted by Snowbound
     * @param userClearance The integer value of the user clearance
     * @return 0 if any annotation was added to the SnowAnn, otherwise -1
     * @throws Exception if the stream holds no data or an annotation fails to load
    */
    public int loadAnnotations(DataInputStream ds, BitSet displayAnnotations, Vector graphics, SnowAnn anns, int userClearance)
            throws Exception {
        int rc = -1;
        String annotationString = null;
        int END_OF_ANNOTATION_LOCATION = 0;
        byte[] buffer = null;
        String objectName = null;
        ANN_GRAPHIC_STRUCT structure = null;
        Object[] objects = null;
        int indx = -1;
        Font font = null;
        int start = 0;
        int endLine = 0;
        int lineLength = ANNOTATION_END.length();
        boolean annotationDisplayed = false;
        boolean highSecLevel = false;
        SANN_RECT rect = null;
        // get the annotations from the stream
        AWDAnnotation awdAnnotation = null;
        if (ds.available() > 0) {
            buffer = new byte[ds.available()];
            // read the string to a byte array
            ds.read(buffer);
            // buffer to a string that has every annotation in one string
            annotationString = new String(buffer);
            buffer = null;
            while (END_OF_ANNOTATION_LOCATION > -1) {
                END_OF_ANNOTATION_LOCATION = (annotationString.indexOf(ANNOTATION_END, start));
                if (END_OF_ANNOTATION_LOCATION != -1) {
                    // convert the string to a single annotation, the constructor works
                    // on only one annotation in the string
                    awdAnnotation = AWDAnnotation.fromString(annotationString.substring(start, END_OF_ANNOTATION_LOCATION));
                    int graphicId = awdAnnotation.graphic_id;
                    SANN_RECT r = awdAnnotation.rc;
                    byte[] data = awdAnnotation.text;
                    SANN_POINT[] point = awdAnnotation.freehnd;
                    int size = awdAnnotation.data_size;
                    if (graphicId <= 0) {
                        if (DELoader2.getLogger().isOn(8))
                            DELoader2.getLogger().
                                    log(8, CLASS_NAME, "loadAnnotations()", "Error loading annotations");
                        throw new Exception("Error loading annotations");
                    } else {
                        try {
                            // masks (type 1) above the user's clearance are always drawn
                            // so that the covered content stays hidden
                            if (((awdAnnotation.m_iOrig_graphic_id == 1)) && (userClearance < awdAnnotation.m_iSecLevel)) {
                                annotationDisplayed = true;
                                // mask blackout
                                anns.SANN_set_bcolor(awdAnnotation.bred, awdAnnotation.bgreen, awdAnnotation.bblue);
                                anns.SANN_set_fcolor(awdAnnotation.fred, awdAnnotation.fgreen, awdAnnotation.fblue);
                                anns.SANN_set_font(awdAnnotation.font_name, awdAnnotation.italic, awdAnnotation.bold, awdAnnotation.font_height);
                                anns.SANN_set_line_style(awdAnnotation.line_style);
                                anns.SANN_set_line_width(awdAnnotation.line_width);
                                anns.SANN_add_object(graphicId, r, data, point, size);
                            } else {
                                // 1st check to see if the annotation is displayed
                                if (displayAnnotations.get(awdAnnotation.m_iOrig_graphic_id)) {
                                    annotationDisplayed = true;
                                    // a mask the user is cleared to see is drawn
                                    // as a gray highlight (type 2) instead
                                    if ((awdAnnotation.m_iOrig_graphic_id == 1) &&
                                            (userClearance >= awdAnnotation.m_iSecLevel)) {
                                        anns.SANN_set_bcolor(m_iMaskBkgdColor1, m_iMaskBkgdColor2, m_iMaskBkgdColor3);
                                        anns.SANN_set_fcolor(m_iMaskFrgdColor1, m_iMaskFrgdColor2, m_iMaskFrgdColor3);
                                        anns.SANN_add_object(2, awdAnnotation.rc, awdAnnotation.text, awdAnnotation.freehnd,
                                                             awdAnnotation.data_size);
                                    } else {
                                        anns.SANN_set_bcolor(awdAnnotation.bred, awdAnnotation.bgreen, awdAnnotation.bblue);
                                        anns.SANN_set_fcolor(awdAnnotation.fred, awdAnnotation.fgreen, awdAnnotation.fblue);
                                        anns.SANN_set_font(awdAnnotation.font_name, awdAnnotation.italic, awdAnnotation.bold, awdAnnotation.font_height);
                                        anns.SANN_set_line_style(awdAnnotation.line_style);
                                        anns.SANN_set_line_width(awdAnnotation.line_width);
                                        anns.SANN_add_object(graphicId, r, data, point, size);
                                    }
                                }
                            }
                            r = null;
                            data = null;
                            point = null;
                            awdAnnotation = null;
                        } finally {
                            r = null;
                            data = null;
                            point = null;
                            awdAnnotation = null;
                        }
                        // now increment the start by the length of the delimiter to jump past it
                        start = END_OF_ANNOTATION_LOCATION + lineLength;
                    }
                }
            }
            annotationString = null;
        } else {
            // there are no annotations in the stream
            throw new Exception("Annotation file not found");
        }
        // -1 when no annotation was displayed
        if (annotationDisplayed)
            rc = 0;
        else
            rc = -1;
        return rc;
    }

    /**
     * Creates a Snowbound Image with the data in the DataInputStream of a file
     *
     * @param ds Image file input data stream
     * @param sequence The 1-based page number to decompress
     * @param fileIndexCount The integer of the number of pages in the document
     * @return SnowBnd if data converted to image properly, otherwise null
     */
    public Snowbnd createSnowboundImageFromFile(DataInputStream ds, int sequence, int fileIndexCount) {
        int decompressRc = 0; // result of the decompression
        Snowbnd snb = new Snowbnd();
        setAsciiAttributes(snb);
        if (fileIndexCount == 1) {
            // single page document
            sequence = 0;
        } else {
            if (sequence > 0)
                sequence = sequence - 1;
        }
        // input parameter is the 0 based page number
        decompressRc = snb.IMG_decompress_bitmap(ds, sequence);
        if (decompressRc >= 0) {
            // sucessfully decrompressed the bitmap
            int xpixelDPI = snb.getXdpi();
            int ypixelDPI = snb.getYdpi();
            // dpi's are not always the same
            // Want to make them the same so we can display
            // a better representation on the screen
            if (xpixelDPI > ypixelDPI) {
                int adjHeight = (int) (((float) snb.getHeight() / (float) ypixelDPI) * xpixelDPI);
                snb.IMG_resize_bitmap(snb.getWidth(), adjHeight);
                snb.setYdpi(xpixelDPI);                    // so this should be set for future saving
            } else if (ypixelDPI > xpixelDPI) {
                // the y pixel is greater than the x pixel
                int adjWidth = (int) (((float) snb.getWidth() / (float) xpixelDPI) * ypixelDPI);
                snb.IMG_resize_bitmap(adjWidth, snb.getHeight());
                snb.setXdpi(ypixelDPI);                    // so this should be set for future saving
            }
            if (snb.getBitsPerPixel() == 16) {
                snb.IMG_window_level(0, 0, 1);
            }
            return snb;
        } else {
            if (DELoader2.getLogger().isOn(8))
                DELoader2.getLogger().log(8, CLASS_NAME, "createSnowboundImageFromFile()", "Decompress Snobound error: " + String.valueOf(decompressRc));
            // decompression failed
            // set everything to null
            snb.finalize();
            snb = null;
            return snb;
        }
    }

    /**
     * Set the ascii attributes for IMGLOW_put_ascii
     *
     * @param snb Instance of the image in Snowbound
    */
    protected void setAsciiAttributes(final Snowbnd snb) {
        int line_start_pos = 260;
        int line_start_scanline = 200;
        int string_char_gap = 200;
        int string_num_chars = 780;
        int special_char_gap = 400;
        int font_size = 200;
        int font_height = 5;
        int line_gap = 6000;
        int scan_line_gap = 9000;
        int fontGreen = 74;
        int fontBlue = 70;
        int fontRed = 34;
        boolean italic = true;
        boolean bold = false;
        String font = "Courier New";
        int encoding = 0;
        double super_factor = .0;
        snb.IMGLOW_set_ascii_attributes(line_start_pos, line_start_scanline, string_char_gap,
                                        string_num_chars, special_char_gap, font_size, font_height, line_gap,
                                        scan_line_gap, fontRed, fontGreen, fontBlue, italic, bold, font, encoding, super_factor);
    }

    /**
     * Sets the font to be used when drawing annotations
     *
     * @param snowboundAnnotations The instance of Snowbound annotations
     * @return The created font, or null if the annotations have no font settings
    */
    private Font getFont(SnowAnn snowboundAnnotations) {
        ANN_GRAPHIC_STRUCT annSet = null;
        Font font = null;
        int height = 0;
        int style = 0;
        annSet = snowboundAnnotations.ann_fcs;
        if (annSet != null) {
            height = annSet.font_height;
            String fontName = annSet.font_name;
            style = Font.PLAIN;
            if (annSet.bold != 0)
                style = Font.BOLD;
            if (annSet.italic != 0)
                style = style ^ Font.ITALIC;
            font = new Font(fontName, style, height);
        }
        return font;
    }

    /**
     * Sets the annotations that will be shown.  All annotations will be shown by default
     *
     * @param annotations Element that contains which annotations to show
     * @return BitSet that contains the show annotation constants
     */
    private BitSet getAnnotations(Element annotations) {
        BitSet annotationDisplayed = null;
        annotationDisplayed = new BitSet(32);
        annotationDisplayed.set(0, 32);
        // these attributes are null unless they appear in the XML
        if (annotations != null) {
            String arrow = annotations.attributeValue("arrow");
            String scribble = annotations.attributeValue("scribble");
            String ruler = annotations.attributeValue("ruler");
            String sticky = annotations.attributeValue("sticky");
            String hilite = annotations.attributeValue("hilite");
            String mask = annotations.attributeValue("mask");
            // turn off arrow annotations unless enabled
            if ((arrow != null) && (!arrow.equalsIgnoreCase("Y"))) {
                annotationDisplayed.clear(12);
            }
            // check to see if scribble is set to be on or not, if not then turn
            // off scribble annotations in the image
            if ((scribble != null) && (!scribble.equalsIgnoreCase("Y"))) {
                annotationDisplayed.clear(7);
            }
            // check to see if ruler or line is set to be on or not, if not then turn
            // off ruler or line annotations in the image
            if (ruler != null) {
                if (!ruler.equalsIgnoreCase("Y")) {
                    annotationDisplayed.clear(4);
                }
            } else {
                String line = annotations.attributeValue("line");
                if ((line != null) && (!line.equalsIgnoreCase("Y"))) {
                    annotationDisplayed.clear(4);
                }
            }
            // check to see if sticky is set to be on or not, if not then turn
            // off sticky annotations in the image
            if ((sticky != null) && (!sticky.equalsIgnoreCase("Y"))) {
                annotationDisplayed.clear(9);
            }
            // check to see if hilite is set to be on or not, if not then turn
            // off hilite annotations in the image
            if ((hilite != null) && (!hilite.equalsIgnoreCase("Y"))) {
                annotationDisplayed.clear(2);
            }
            // check to see if mask/blackout is set to be on or not, if not then turn
            // off mask/blackout annotations in the image
            if ((mask != null) && (!mask.equalsIgnoreCase("Y"))) {
                annotationDisplayed.clear(1);
            }
        }
        return annotationDisplayed;
    }

    /**
     * Method to merge annotations. If anns is null, then only the image is
     * drawn and saved
     *
     * @param snb Image as converted by Snowbound
     * @param anns The Annotations as converted by Snowbound
     * @param container The container used for drawing
     * @param font The Font to use to create the image
     * @param compression The compression type used when saving
     * @param watermark The watermark text
     * @param filename The name of the file to be saved
     * @param blackAndWhite The flag defining black and white image
     * @return byte array of merged image and annotations
    */
    private byte[] mergeAnnotations(final Snowbnd snb, final SnowAnn anns, final Container container, Font font,
                                    final int compression, final String watermark, final String filename, String blackAndWhite)
            throws Exception {
        int disp_xs;
        int disp_ys;
        int disp_xe;
        int disp_ye;
        boolean useDitherMatrix = false;
        byte[] buffer = null;
        byte[] saveBuffer = null;
        BufferedImage image = null;
        Graphics2D graphics2D = null;
        int savedLength = -1;
        int saveSize = -1;
        int imageSaveSize = -1;
        // check for whether we will show the annotations with dither
        if (blackAndWhite.equalsIgnoreCase("Y") && (anns != null) && (snb.getBitsPerPixel() == 1)) {
            useDitherMatrix = true;
        } else if ((snb.getBitsPerPixel() > 1) && blackAndWhite.equalsIgnoreCase("Y")) {
            useDitherMatrix = true;
        } else {
            useDitherMatrix = false;
        }
        // promote 1-bit images to 24-bit when annotations are drawn in color
        if ((snb.getBitsPerPixel() == 1) && (anns != null) && !blackAndWhite.equalsIgnoreCase("Y")) {
            snb.IMG_promote_24();
        }
        if ((anns != null) && (watermark != null) && (watermark.length() > 0)) {
            // add the watermark text across the whole page,
            // inside the border of the container
            Insets containerBorder = container.getInsets();
            int height = snb.getHeight();
            int width = snb.getWidth();
            SANN_RECT rect = new SANN_RECT();
            byte[] textData;
            textData = watermark.getBytes();
            font = getFont(anns);
            // create the whole document rect
            rect.top = 0 + containerBorder.top; // this will be 0 for entire document
            rect.left = 0 + containerBorder.left;
            rect.bottom = height - (containerBorder.top + containerBorder.bottom);
            rect.right = width - (containerBorder.left + containerBorder.right);
            try {
                anns.SANN_set_bcolor(m_iMaskBkgdColor1, m_iMaskBkgdColor2, m_iMaskBkgdColor3);
                anns.SANN_set_fcolor(m_iMaskFrgdColor1, m_iMaskFrgdColor2, m_iMaskFrgdColor3);
                anns.SANN_add_object(13, rect, textData, null, textData.length);
                textData = null;
            } catch (Exception e) {
                throw new Exception(e.getMessage());
            } finally {
                rect = null;
            }
        }
        // check to see if the bits are greater than one
        if (snb.getBitsPerPixel() == 24) {
            image = new BufferedImage(snb.getWidth(), snb.getHeight(), java.awt.image.BufferedImage.TYPE_INT_RGB);
        } else if (snb.getBitsPerPixel() == 1) {
            image = new BufferedImage(snb.getWidth(), snb.getHeight(), java.awt.image.BufferedImage.TYPE_BYTE_GRAY);
        } else {
            throw new Exception("Pixel depth " + snb.getBitsPerPixel() + " not supported.");
        }
        graphics2D = image.createGraphics();
        // check to see if the font in the manager is null
        if (font != null) {
            graphics2D.setFont(font);
        } else {
            graphics2D.setFont(new Font(null, Font.BOLD | Font.ITALIC, 72));
        }
        // draw the image
        snb.IMG_display_bitmap_aspect(graphics2D, container, 0, 0, snb.getWidth(), snb.getHeight(), 0);
        // draw the annotations using the crop rectangle of the displayed image
        if (anns != null) {
            anns.SANN_set_croprect(snb.dis_crop_xs, snb.dis_crop_ys, snb.dis_crop_xe, snb.dis_crop_ye);
            anns.SANN_display_annotations(graphics2D, container, 0, 0, snb.getWidth(), snb.getHeight());
        }
        // now write the drawn image back into the Snowbound image
        int y_start;
        if (useDitherMatrix) {
            int image_width;
            int image_height;
            int buffer_size;
            int max_lines;
            int number_lines;
            image_width = snb.getWidth();
            image_height = snb.getHeight();
            buffer_size = size_for_long(image_width, snb.getBitsPerPixel());
            number_lines = 100;  // buffer this many scan lines at a time
            max_lines = number_lines; // save a copy for later reference
            buffer = new byte[( buffer_size ) + max_lines];       // output buffer
            BufferedImage ditheredImage = ditherByMatrix(image, m_d2);
            if (snb.getBitsPerPixel() == 1) {
                getDIBits1Bit(ditheredImage, 0, buffer, image_width, buffer_size, image_height, snb);
            } else if (snb.getBitsPerPixel() == 24) {
                image.createGraphics().drawImage(ditheredImage, 0, 0, null);
                for (y_start = 0; y_start < image_height; y_start = y_start + max_lines) {
                    if (y_start + max_lines > image_height) {
                        number_lines = image_height - y_start;
                    }
                    if (number_lines > 0) {
                        getDIBitsColor(image, y_start, buffer, image_width, buffer_size, number_lines, snb);
                    }
                }
            }
        } else {
            // must convert to a byte array that will be a packed bmp
            int image_width;
            int image_height;
            int buffer_size;
            int max_lines;
            int number_lines;
            image_width = snb.getWidth();
            image_height = snb.getHeight();
            buffer_size = size_for_long(image_width, snb.getBitsPerPixel());
            number_lines = 100;  // buffer this many scan lines at a time
            max_lines = number_lines; // save a copy for later reference
            buffer = new byte[( buffer_size ) + max_lines];       // output buffer
            // max_lines changes with leftover sections
            number_lines = max_lines;
            for (y_start = 0; y_start < image_height; y_start = y_start + max_lines) {
                if (y_start + max_lines > image_height) {
                    number_lines = image_height - y_start;
                }
                if (number_lines > 0) {
                    if (snb.getBitsPerPixel() == 24) {
                        getDIBitsColor(image, y_start, buffer, image_width, buffer_size, number_lines, snb);
                    } else if (snb.getBitsPerPixel() == 1) {
                        getDIBits1Bit(image, y_start, buffer, image_width, buffer_size, number_lines, snb);
                    }
                }
            }
        }
        // save the merged image with the requested compression, to the file or to memory
        // line length = 4 multiple
        imageSaveSize = 100; // size per line
        saveSize = (size_for_long(snb.getWidth(), snb.getBitsPerPixel()) * snb.getHeight()) + 1000;
        saveBuffer = new byte[saveSize];
        if (filename != null) {
            // save the picture to disk
            savedLength = snb.IMG_save_bitmap(filename, compression);
        } else // save the picture to memory
            savedLength = snb.IMG_save_bitmap(saveBuffer, compression);
        if (savedLength > 0) {
            buffer = java.util.Arrays.copyOf(saveBuffer, savedLength);
            saveBuffer = null;
            return buffer;
        } else {
            buffer = null;
            saveBuffer = null;
            return buffer;
        }
    }

    /**
     * Applies ordered dithering to an image, producing a binary image.
     * <p>
     *
     * @param source The image to dither.
     * @param matrix The ordered dither matrix.
     * @return A dithered version of <CODE>source</CODE>.
     */
    private BufferedImage ditherByMatrix(BufferedImage source, final int[][] matrix) {
        int width = source.getWidth();
        int height = source.getHeight();
        BufferedImage ditheredImage = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
        Raster input = source.getRaster();
        WritableRaster output = ditheredImage.getRaster();
        int dimension = matrix.length;
        int threshold;
        for (int r = 0; r < height; r++) {
            for (int c = 0; c < width; c++) {
                threshold = matrix[r % dimension][c % dimension];
                if (input.getSample(c, r, 0) > threshold)
                    output.setSample(c, r, 0, 1);
            }
        }
        return ditheredImage;
    }

    /**
     * Method to get black and white bits for annotations. converts the BufferedImage into
     * a DIB for use with the IMGLOW function
     *
     * @param image BufferedImage to be converted to byte pixels for merging annotations
     * @param y_start Start position in pixels for the scan lines
     * @param buffer Array of bytes to store the scan line
     * @param image_width Integer of the image width in pixels
     * @param buffer_size Integer of the buffer size
     * @param number_lines Integer of the scan lines to convert
     * @param snb Instance of the image in Snowbound
     * @return always 0
    */
    private int getDIBits1Bit(BufferedImage image, int y_start, byte[] buffer, int image_width, int buffer_size, int number_lines,
                              Snowbnd snb) {
        Raster raster = null;
        DataBufferByte iBuff = null;
        int j;
        int k = 0;
        int x_pos = 0;
        int y_pos = 0;
        int ret;
        int idx;             // index of buffer
        int sample;
        ret = 0;
        try {
            // following converts the image into a byte array named buffer
            raster = image.getData(new java.awt.Rectangle(0, y_start, image_width, number_lines));
            iBuff = (DataBufferByte) raster.getDataBuffer();
            // loop to convert the buffer image to a byte array
            for (y_pos = 0; y_pos < number_lines; ++y_pos) {
                idx = 0;
                // copy one packed scan line
                for (x_pos = 0; x_pos < (((image_width + 7) / 8)); ++x_pos) {
                    buffer[x_pos] = (byte) iBuff.getElem(k++);
                }
                ret = snb.IMGLOW_put_raster(y_start++, buffer);
            }
            image = null;
            iBuff = null;
            raster = null;
        } catch (Error e) {
            e.printStackTrace();
        } catch (ArrayIndexOutOfBoundsException aie) {
            if (DELoader2.getLogger().isOn(8)) {
                StringBuffer sb = new StringBuffer(256);
                sb.append("x_pos = ");
                sb.append(String.valueOf(x_pos));
                sb.append(" y_pos = ");
                sb.append(String.valueOf(y_pos));
                sb.append("\r\n");
                sb.append(aie.getMessage());
                DELoader2.getLogger().log(8, CLASS_NAME, "getDIBitsColor()", sb.toString());
                sb = null;
            }
        }
        return 0;
    }

} // end of class definition
