/*
 * Holds the program's message templates as public static final fields. Each field is a
 * B3MessageGetRequest, B3MessagePutRequest or B3MessageQryRequest built on a Dta key class, or a
 * matching response built on the record, data or row class it carries. All templates are created
 * once, top to bottom, when the class is first initialized, and every caller reading a field
 * shares that one object. The six new* methods take a template, read the runtime class of its key,
 * data or first row, and build a fresh message of the same shape. The request variants attach the
 * given listeners to the fresh object, so the shared template never receives them.
 */
package de.ixnovo.Kai;

import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Kai.data.DtaAbiBereich;
import de.ixnovo.Kai.data.DtaAbiBereichData;
import de.ixnovo.Kai.data.DtaAbiBereichPKey;
import de.ixnovo.Kai.data.DtaAbiStamm;
import de.ixnovo.Kai.data.DtaAbiStammData;
import de.ixnovo.Kai.data.DtaAbiStammPKey;
import de.ixnovo.Kai.data.DtaAnlTab;
import de.ixnovo.Kai.data.DtaAnlTabData;
import de.ixnovo.Kai.data.DtaAnlTabField;
import de.ixnovo.Kai.data.DtaAnlTabFieldData;
import de.ixnovo.Kai.data.DtaAnlTabFieldPKey;
import de.ixnovo.Kai.data.DtaAnlTabPKey;
import de.ixnovo.Kai.data.DtaBereich;
import de.ixnovo.Kai.data.DtaBereichData;
import de.ixnovo.Kai.data.DtaBereichPKey;
import de.ixnovo.Kai.data.DtaBewegungen;
import de.ixnovo.Kai.data.DtaBewegungenPKey;
import de.ixnovo.Kai.data.DtaBewegungenPutResponse;
import de.ixnovo.Kai.data.DtaComboBox;
import de.ixnovo.Kai.data.DtaComboBoxSKey;
import de.ixnovo.Kai.data.DtaConnection;
import de.ixnovo.Kai.data.DtaConnectionData;
import de.ixnovo.Kai.data.DtaConnectionPKey;
import de.ixnovo.Kai.data.DtaConnectionSKey01;
import de.ixnovo.Kai.data.DtaCopyMandant;
import de.ixnovo.Kai.data.DtaCountData;
import de.ixnovo.Kai.data.DtaDownloadSuppRequest;
import de.ixnovo.Kai.data.DtaDownloadSuppResponse;
import de.ixnovo.Kai.data.DtaErgListe;
import de.ixnovo.Kai.data.DtaErgListeData;
import de.ixnovo.Kai.data.DtaErgListePKey;
import de.ixnovo.Kai.data.DtaErgListeSKey01;
import de.ixnovo.Kai.data.DtaEtage;
import de.ixnovo.Kai.data.DtaEtageData;
import de.ixnovo.Kai.data.DtaEtagePKey;
import de.ixnovo.Kai.data.DtaEtiLay;
import de.ixnovo.Kai.data.DtaEtiLayData;
import de.ixnovo.Kai.data.DtaEtiLayPKey;
import de.ixnovo.Kai.data.DtaEtiPos;
import de.ixnovo.Kai.data.DtaEtiPosData;
import de.ixnovo.Kai.data.DtaEtiPosPKey;
import de.ixnovo.Kai.data.DtaEtiTyp;
import de.ixnovo.Kai.data.DtaEtiTypData;
import de.ixnovo.Kai.data.DtaEtiTypPKey;
import de.ixnovo.Kai.data.DtaFileRequest;
import de.ixnovo.Kai.data.DtaFileResponse;
import de.ixnovo.Kai.data.DtaFreeItem;
import de.ixnovo.Kai.data.DtaFreeItemData;
import de.ixnovo.Kai.data.DtaFreeItemPKey;
import de.ixnovo.Kai.data.DtaGang;
import de.ixnovo.Kai.data.DtaGangChkSum;
import de.ixnovo.Kai.data.DtaGangData;
import de.ixnovo.Kai.data.DtaGangPKey;
import de.ixnovo.Kai.data.DtaGangSKey01;
import de.ixnovo.Kai.data.DtaGebaeude;
import de.ixnovo.Kai.data.DtaGebaeudeData;
import de.ixnovo.Kai.data.DtaGebaeudePKey;
import de.ixnovo.Kai.data.DtaHType;
import de.ixnovo.Kai.data.DtaHTypeData;
import de.ixnovo.Kai.data.DtaHTypePKey;
import de.ixnovo.Kai.data.DtaHis;
import de.ixnovo.Kai.data.DtaHisData;
import de.ixnovo.Kai.data.DtaHisDetail;
import de.ixnovo.Kai.data.DtaHisDetailData;
import de.ixnovo.Kai.data.DtaHisDetailPKey;
import de.ixnovo.Kai.data.DtaHisPKey;
import de.ixnovo.Kai.data.DtaHisSKey01;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaInvData;
import de.ixnovo.Kai.data.DtaInvFotoGetReq;
import de.ixnovo.Kai.data.DtaInvFotoGetResp;
import de.ixnovo.Kai.data.DtaInvFotoPKey;
import de.ixnovo.Kai.data.DtaInvFotoPutReq;
import de.ixnovo.Kai.data.DtaInvFotoPutResp;
import de.ixnovo.Kai.data.DtaInvFotoTmpGetReq;
import de.ixnovo.Kai.data.DtaInvFotoTmpPutReq;
import de.ixnovo.Kai.data.DtaInvFremdSKey;
import de.ixnovo.Kai.data.DtaInvNum;
import de.ixnovo.Kai.data.DtaInvPKey;
import de.ixnovo.Kai.data.DtaInvSKey01;
import de.ixnovo.Kai.data.DtaInvSammelPKey;
import de.ixnovo.Kai.data.DtaInvSammelPutRequest;
import de.ixnovo.Kai.data.DtaInvSammelPutResponse;
import de.ixnovo.Kai.data.DtaInvStatistik;
import de.ixnovo.Kai.data.DtaInvStatistikPKey;
import de.ixnovo.Kai.data.DtaInvTmp;
import de.ixnovo.Kai.data.DtaInvTmpData;
import de.ixnovo.Kai.data.DtaJournal;
import de.ixnovo.Kai.data.DtaJournalDetail;
import de.ixnovo.Kai.data.DtaJournalPKey;
import de.ixnovo.Kai.data.DtaJournalSKey01;
import de.ixnovo.Kai.data.DtaLayoutDef;
import de.ixnovo.Kai.data.DtaLayoutDefData;
import de.ixnovo.Kai.data.DtaLayoutDefPKey;
import de.ixnovo.Kai.data.DtaLoginCode;
import de.ixnovo.Kai.data.DtaLoginCodeContainer;
import de.ixnovo.Kai.data.DtaMandant;
import de.ixnovo.Kai.data.DtaMandantData;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.data.DtaMandantSKey01;
import de.ixnovo.Kai.data.DtaMandantSKey02;
import de.ixnovo.Kai.data.DtaMengenEinheit;
import de.ixnovo.Kai.data.DtaMengenEinheitData;
import de.ixnovo.Kai.data.DtaMengenEinheitPKey;
import de.ixnovo.Kai.data.DtaOrgEinheit;
import de.ixnovo.Kai.data.DtaOrgEinheitData;
import de.ixnovo.Kai.data.DtaOrgEinheitPKey;
import de.ixnovo.Kai.data.DtaPerm;
import de.ixnovo.Kai.data.DtaPermData;
import de.ixnovo.Kai.data.DtaPermPKey;
import de.ixnovo.Kai.data.DtaRaum;
import de.ixnovo.Kai.data.DtaRaumData;
import de.ixnovo.Kai.data.DtaRaumListe;
import de.ixnovo.Kai.data.DtaRaumListeData;
import de.ixnovo.Kai.data.DtaRaumListePKey;
import de.ixnovo.Kai.data.DtaRaumListeSKey01;
import de.ixnovo.Kai.data.DtaRaumPKey;
import de.ixnovo.Kai.data.DtaReqContainer;
import de.ixnovo.Kai.data.DtaResID;
import de.ixnovo.Kai.data.DtaResIDPKey;
import de.ixnovo.Kai.data.DtaRubrik;
import de.ixnovo.Kai.data.DtaRubrikData;
import de.ixnovo.Kai.data.DtaRubrikPKey;
import de.ixnovo.Kai.data.DtaServerMetaData;
import de.ixnovo.Kai.data.DtaStapel;
import de.ixnovo.Kai.data.DtaStapelData;
import de.ixnovo.Kai.data.DtaStapelPKey;
import de.ixnovo.Kai.data.DtaSupportFileData;
import de.ixnovo.Kai.data.DtaSupportPackage;
import de.ixnovo.Kai.data.DtaSupportPackageRequest;
import de.ixnovo.Kai.data.DtaTabellen;
import de.ixnovo.Kai.data.DtaTabellenData;
import de.ixnovo.Kai.data.DtaTabellenPKey;
import de.ixnovo.Kai.data.DtaThreadStepData;
import de.ixnovo.Kai.data.DtaUType;
import de.ixnovo.Kai.data.DtaUTypeData;
import de.ixnovo.Kai.data.DtaUTypePKey;
import de.ixnovo.Kai.data.DtaUser;
import de.ixnovo.Kai.data.DtaUserData;
import de.ixnovo.Kai.data.DtaUserPKey;
import de.ixnovo.Kai.data.DtaUserSKey01;
import de.ixnovo.Kai.data.DtaUserSKey02;
import de.ixnovo.Kai.data.DtaZaehlListe;
import de.ixnovo.Kai.data.DtaZaehlListeData;
import de.ixnovo.Kai.data.DtaZaehlListePKey;
import de.ixnovo.halloServer.messages.B3MessageGetRequest;
import de.ixnovo.halloServer.messages.B3MessageGetResponse;
import de.ixnovo.halloServer.messages.B3MessageListener;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;

/**
 * Declared abstract and given only static members, so it is never instantiated. It acts as a
 * namespace for the templates and copy helpers. The fields are final references: they cannot be
 * reassigned, but the objects they point to are shared by every user. A caller that needs its own
 * listeners should go through the new* methods rather than the fields. Because static fields
 * initialize in textual order, an exception thrown by any constructor below aborts class
 * initialization. Every later access to MessageFactory then fails as well.
 */
public abstract class MessageFactory {

    /**
     * Fetches a single DtaInv by its DtaInvPKey. The response carries the whole DtaInv record.
     * Most get pairs further down instead return only the *Data part, for example getGangResp with
     * DtaGangData.
     */
    public static final B3MessageGetRequest getInvReq = new B3MessageGetRequest(DtaInvPKey.class);
    public static final B3MessageGetResponse getInvResp = new B3MessageGetResponse(DtaInv.class);

    /**
     * Uses the same response class as getInvResp, but the request is built on DtaInvFremdSKey. A
     * DtaInv can therefore be looked up by that secondary key instead of the primary one. The two
     * response fields are separate objects even though they wrap the same class.
     */
    public static final B3MessageGetRequest getInvFremdReq = new B3MessageGetRequest(DtaInvFremdSKey.class);
    public static final B3MessageGetResponse getInvFremdResp = new B3MessageGetResponse(DtaInv.class);

    /**
     * A get response whose payload is a DtaInvPKey, so it returns a key rather than a record;
     * getGangInvNumResp below is built on the same class.
     */
    public static final B3MessageGetResponse getInvNumResp = new B3MessageGetResponse(DtaInvPKey.class);

    /**
     * Put request with DtaInvPKey keys and DtaInvData data, and 100 as the third constructor
     * argument. Among the put templates only this one, putInvTmpReq (100) and putPermReq (1000)
     * pass that argument. The others use the two-argument constructor. newPutReq fills the same
     * position from request.getMaxZeilen().
     */
    public static final B3MessagePutRequest putInvReq = new B3MessagePutRequest(DtaInvPKey.class, DtaInvData.class, 100);
    /**
     * The collective put has its own key and request classes, and its response carries
     * DtaInvSammelPutResponse rather than an inventory record.
     */
    public static final B3MessagePutRequest putInvSammelReq = new B3MessagePutRequest(DtaInvSammelPKey.class, DtaInvSammelPutRequest.class);
    public static final B3MessagePutResponse putInvSammelResp = new B3MessagePutResponse(DtaInvSammelPutResponse.class);
    /**
     * Answers putInvReq with a whole DtaInv, not the DtaInvData that was sent.
     */
    public static final B3MessagePutResponse putInvResp = new B3MessagePutResponse(DtaInv.class);
    /**
     * Both key and data of this put are DtaInvPKey, and the response is again a DtaInvPKey, so
     * every payload in this exchange is a key object.
     */
    public static final B3MessagePutRequest putInvChgReq = new B3MessagePutRequest(DtaInvPKey.class, DtaInvPKey.class);
    public static final B3MessagePutResponse putInvChgResp = new B3MessagePutResponse(DtaInvPKey.class);

    /**
     * Queries DtaInv rows by DtaInvSKey01. qryBewExpReq further down is built on the same key
     * class but pairs with a B3DataGroupItem response. The response passes 100 as second argument,
     * where most query responses here pass 1000.
     */
    public static final B3MessageQryRequest qryInvReq = new B3MessageQryRequest(DtaInvSKey01.class);
    public static final B3MessageQryResponse qryInvResp = new B3MessageQryResponse(DtaInv.class, 100);

    /**
     * Query requests built on DtaMandantPKey, DtaAbiStammPKey and DtaUTypePKey. Each of these key
     * classes is also used by several other templates in this class. Because of that, newQryReq on
     * two such templates makes the identical constructor call: qryInvStapelReq and qryStapelReq
     * yield indistinguishable copies, for example.
     */
    public static final B3MessageQryRequest qryInvStapelReq = new B3MessageQryRequest(DtaMandantPKey.class);
    public static final B3MessageQryRequest qryInvAbiReq = new B3MessageQryRequest(DtaAbiStammPKey.class);
    public static final B3MessageQryRequest qryInvNumReq = new B3MessageQryRequest(DtaUTypePKey.class);
    /**
     * Rows of DtaInvNum; this response is set up alongside qryInvNumReq, whose key is a
     * DtaUTypePKey.
     */
    public static final B3MessageQryResponse qryInvNumResp = new B3MessageQryResponse(DtaInvNum.class, 1000);

    /**
     * DtaInvTmp rows are queried by a DtaGangPKey, with 100 as the response's second argument.
     */
    public static final B3MessageQryRequest qryInvTmpReq = new B3MessageQryRequest(DtaGangPKey.class);
    public static final B3MessageQryResponse qryInvTmpResp = new B3MessageQryResponse(DtaInvTmp.class, 100);

    /**
     * Fetches DtaInvTmpData by DtaZaehlListePKey. The same key class also drives putInvTmpReq,
     * getGangInvNumReq and putFotoTmpReq.
     */
    public static final B3MessageGetRequest getInvTmpReq = new B3MessageGetRequest(DtaZaehlListePKey.class);
    public static final B3MessageGetResponse getInvTmpResp = new B3MessageGetResponse(DtaInvTmpData.class);

    /**
     * Stores DtaInvTmpData under a DtaZaehlListePKey with 100 as third argument. The response
     * returns the fuller DtaInvTmp.
     */
    public static final B3MessagePutRequest putInvTmpReq = new B3MessagePutRequest(DtaZaehlListePKey.class, DtaInvTmpData.class, 100);
    public static final B3MessagePutResponse putInvTmpResp = new B3MessagePutResponse(DtaInvTmp.class);

    /**
     * A second DtaInvTmp-related query, keyed by DtaAbiStammPKey instead of the DtaGangPKey of
     * qryInvTmpReq.
     */
    public static final B3MessageQryRequest qryInvTmpNewReq = new B3MessageQryRequest(DtaAbiStammPKey.class);

    /**
     * The put response carries DtaStapelData, the same class as the request data, not a DtaStapel.
     */
    public static final B3MessagePutRequest putStapelReq = new B3MessagePutRequest(DtaStapelPKey.class, DtaStapelData.class);
    public static final B3MessagePutResponse putStapelResp = new B3MessagePutResponse(DtaStapelData.class);

    /**
     * DtaStapel rows are selected by DtaMandantPKey.
     */
    public static final B3MessageQryRequest qryStapelReq = new B3MessageQryRequest(DtaMandantPKey.class);
    public static final B3MessageQryResponse qryStapelResp = new B3MessageQryResponse(DtaStapel.class, 1000);

    /**
     * Full get/put/query set for DtaAbiStamm. get returns only DtaAbiStammData, while put answers
     * with the whole DtaAbiStamm. The query is filtered by DtaMandantPKey and its rows are
     * DtaAbiStamm.
     */
    public static final B3MessageGetRequest getAbiStammReq = new B3MessageGetRequest(DtaAbiStammPKey.class);
    public static final B3MessageGetResponse getAbiStammResp = new B3MessageGetResponse(DtaAbiStammData.class);
    public static final B3MessagePutRequest putAbiStammReq = new B3MessagePutRequest(DtaAbiStammPKey.class, DtaAbiStammData.class);
    public static final B3MessagePutResponse putAbiStammResp = new B3MessagePutResponse(DtaAbiStamm.class);
    public static final B3MessageQryRequest qryAbiStammReq = new B3MessageQryRequest(DtaMandantPKey.class);
    public static final B3MessageQryResponse qryAbiStammResp = new B3MessageQryResponse(DtaAbiStamm.class, 1000);
    /**
     * Another query built on DtaAbiStammPKey, the same key class as getAbiStammReq.
     */
    public static final B3MessageQryRequest qryAbiStatusReq = new B3MessageQryRequest(DtaAbiStammPKey.class);

    /**
     * Runs in the reverse direction to most get pairs. The request carries a full DtaInv record
     * and the response carries a DtaAbiStammPKey, so a key is derived from a record.
     */
    public static final B3MessageGetRequest getAbiKeyReq = new B3MessageGetRequest(DtaInv.class);
    public static final B3MessageGetResponse getAbiKeyResp = new B3MessageGetResponse(DtaAbiStammPKey.class);

    /**
     * DtaAbiBereich set. Its query takes the parent DtaAbiStammPKey, so rows are listed per
     * DtaAbiStamm.
     */
    public static final B3MessageGetRequest getAbiBereichReq = new B3MessageGetRequest(DtaAbiBereichPKey.class);
    public static final B3MessageGetResponse getAbiBereichResp = new B3MessageGetResponse(DtaAbiBereichData.class);
    public static final B3MessagePutRequest putAbiBereichReq = new B3MessagePutRequest(DtaAbiBereichPKey.class, DtaAbiBereichData.class);
    public static final B3MessagePutResponse putAbiBereichResp = new B3MessagePutResponse(DtaAbiBereich.class);
    public static final B3MessageQryRequest qryAbiBereichReq = new B3MessageQryRequest(DtaAbiStammPKey.class);
    public static final B3MessageQryResponse qryAbiBereichResp = new B3MessageQryResponse(DtaAbiBereich.class, 1000);

    // G A N G  
    public static final B3MessageGetRequest getGangReq = new B3MessageGetRequest(DtaGangPKey.class);
    /**
     * Pairs with getGangReq, which is built on DtaGangPKey. Like most get responses here, this one
     * returns the Data class only.
     */
    public static final B3MessageGetResponse getGangResp = new B3MessageGetResponse(DtaGangData.class);

    /**
     * Keyed by DtaZaehlListePKey and answering with a DtaInvPKey, the same payload class as
     * getInvNumResp.
     */
    public static final B3MessageGetRequest getGangInvNumReq = new B3MessageGetRequest(DtaZaehlListePKey.class);
    public static final B3MessageGetResponse getGangInvNumResp = new B3MessageGetResponse(DtaInvPKey.class);

    /**
     * A get response carrying DtaGangChkSum.
     */
    public static final B3MessageGetResponse getGangChkSumResp = new B3MessageGetResponse(DtaGangChkSum.class);

    /**
     * Put of DtaGangData under DtaGangPKey; the response is a full DtaGang.
     */
    public static final B3MessagePutRequest putGangReq = new B3MessagePutRequest(DtaGangPKey.class, DtaGangData.class);
    public static final B3MessagePutResponse putGangResp = new B3MessagePutResponse(DtaGang.class);

    /**
     * DtaGang rows are listed per DtaAbiStammPKey, the same parent key used by qryAbiBereichReq,
     * qryInvTmpNewReq and qryHElstReq.
     */
    public static final B3MessageQryRequest qryGangReq = new B3MessageQryRequest(DtaAbiStammPKey.class);
    public static final B3MessageQryResponse qryGangResp = new B3MessageQryResponse(DtaGang.class, 1000);

    /**
     * DtaResID rows per DtaMandantPKey; qryGangByIdReq below takes a DtaResIDPKey.
     */
    public static final B3MessageQryRequest qryResIDReq = new B3MessageQryRequest(DtaMandantPKey.class);
    public static final B3MessageQryResponse qryResIDResp = new B3MessageQryResponse(DtaResID.class, 1000);

    /**
     * Two more ways to query Gang data: by DtaResIDPKey, and by DtaGangSKey01. The second pairs
     * with qryGangByRaumResp, whose rows are DtaGangPKey keys rather than records.
     */
    public static final B3MessageQryRequest qryGangByIdReq = new B3MessageQryRequest(DtaResIDPKey.class);
    public static final B3MessageQryRequest qryGangByRaumReq = new B3MessageQryRequest(DtaGangSKey01.class);
    public static final B3MessageQryResponse qryGangByRaumResp = new B3MessageQryResponse(DtaGangPKey.class, 1000);

    /**
     * The put response is built on DtaRaumListeData, the same class as the data sent.
     */
    public static final B3MessagePutRequest putRlstReq = new B3MessagePutRequest(DtaRaumListePKey.class, DtaRaumListeData.class);
    public static final B3MessagePutResponse putRlstResp = new B3MessagePutResponse(DtaRaumListeData.class);

    /**
     * Two DtaRaumListe queries, one per DtaGangPKey and one by DtaRaumListeSKey01. Each has its
     * own response object with the same row class and 1000.
     */
    public static final B3MessageQryRequest qryRlstReq = new B3MessageQryRequest(DtaGangPKey.class);
    public static final B3MessageQryResponse qryRlstResp = new B3MessageQryResponse(DtaRaumListe.class, 1000);
    public static final B3MessageQryRequest qryRlstSelectReq = new B3MessageQryRequest(DtaRaumListeSKey01.class);
    public static final B3MessageQryResponse qryRlstSelectResp = new B3MessageQryResponse(DtaRaumListe.class, 1000);

    /**
     * DtaZaehlListe put; the response again uses the Data class.
     */
    public static final B3MessagePutRequest putZlstReq = new B3MessagePutRequest(DtaZaehlListePKey.class, DtaZaehlListeData.class);
    public static final B3MessagePutResponse putZlstResp = new B3MessagePutResponse(DtaZaehlListeData.class);

    /**
     * Lists DtaZaehlListe rows per DtaGangPKey.
     */
    public static final B3MessageQryRequest qryZlstReq = new B3MessageQryRequest(DtaGangPKey.class);
    public static final B3MessageQryResponse qryZlstResp = new B3MessageQryResponse(DtaZaehlListe.class, 1000);
    /**
     * Built on the full DtaZaehlListe class as its query key, not on a PKey or SKey class.
     */
    public static final B3MessageQryRequest qryZlstByFremdReq = new B3MessageQryRequest(DtaZaehlListe.class);

    /**
     * DtaErgListe put; the response carries DtaErgListeData.
     */
    public static final B3MessagePutRequest putElstReq = new B3MessagePutRequest(DtaErgListePKey.class, DtaErgListeData.class);
    public static final B3MessagePutResponse putElstResp = new B3MessagePutResponse(DtaErgListeData.class);

    /**
     * Queries DtaErgListe rows by DtaErgListeSKey01.
     */
    public static final B3MessageQryRequest qryElstReq = new B3MessageQryRequest(DtaErgListeSKey01.class);
    public static final B3MessageQryResponse qryElstResp = new B3MessageQryResponse(DtaErgListe.class, 1000);

    /**
     * Its rows are DtaErgListeSKey01, the very class qryElstReq is built on. Each row therefore
     * has the type of that query's key.
     */
    public static final B3MessageQryRequest qryHElstReq = new B3MessageQryRequest(DtaAbiStammPKey.class);
    public static final B3MessageQryResponse qryHElstResp = new B3MessageQryResponse(DtaErgListeSKey01.class, 1000);

    /**
     * Count query per DtaMandantPKey. Its response is the only template here that passes a third
     * argument, false, to the B3MessageQryResponse constructor, with 1 as the second. newQryResp
     * passes false in that position for every copy it makes.
     */
    public static final B3MessageQryRequest qryCountReq = new B3MessageQryRequest(DtaMandantPKey.class);
    public static final B3MessageQryResponse qryCountResp = new B3MessageQryResponse(DtaCountData.class, 1, false);

    /**
     * DtaGebaeude set, listed per DtaMandantPKey. The next two groups form a chain: each level's
     * query takes the parent level's primary key. DtaEtage is listed by DtaGebaeudePKey, and
     * DtaRaum by DtaEtagePKey.
     */
    public static final B3MessageGetRequest getGebReq = new B3MessageGetRequest(DtaGebaeudePKey.class);
    public static final B3MessageGetResponse getGebResp = new B3MessageGetResponse(DtaGebaeudeData.class);
    public static final B3MessagePutRequest putGebReq = new B3MessagePutRequest(DtaGebaeudePKey.class, DtaGebaeudeData.class);
    public static final B3MessagePutResponse putGebResp = new B3MessagePutResponse(DtaGebaeudeData.class);
    public static final B3MessageQryRequest qryGebReq = new B3MessageQryRequest(DtaMandantPKey.class);
    public static final B3MessageQryResponse qryGebResp = new B3MessageQryResponse(DtaGebaeude.class, 1000);

    /**
     * DtaEtage get/put answer with DtaEtageData; the query returns full DtaEtage rows.
     */
    public static final B3MessageGetRequest getEtaReq = new B3MessageGetRequest(DtaEtagePKey.class);
    public static final B3MessageGetResponse getEtaResp = new B3MessageGetResponse(DtaEtageData.class);
    public static final B3MessagePutRequest putEtaReq = new B3MessagePutRequest(DtaEtagePKey.class, DtaEtageData.class);
    public static final B3MessagePutResponse putEtaResp = new B3MessagePutResponse(DtaEtageData.class);
    public static final B3MessageQryRequest qryEtaReq = new B3MessageQryRequest(DtaGebaeudePKey.class);
    public static final B3MessageQryResponse qryEtaResp = new B3MessageQryResponse(DtaEtage.class, 1000);

    /**
     * DtaRaum set; qryRauReq takes the DtaEtagePKey of the containing level.
     */
    public static final B3MessageGetRequest getRauReq = new B3MessageGetRequest(DtaRaumPKey.class);
    public static final B3MessageGetResponse getRauResp = new B3MessageGetResponse(DtaRaumData.class);
    public static final B3MessagePutRequest putRauReq = new B3MessagePutRequest(DtaRaumPKey.class, DtaRaumData.class);
    public static final B3MessagePutResponse putRauResp = new B3MessagePutResponse(DtaRaumData.class);
    public static final B3MessageQryRequest qryRauReq = new B3MessageQryRequest(DtaEtagePKey.class);
    public static final B3MessageQryResponse qryRauResp = new B3MessageQryResponse(DtaRaum.class, 1000);

    /**
     * DtaFreeItem set with two query requests. qryFreeItemReq takes a DtaUTypePKey, and
     * qryFreeItemReqS takes the item's own DtaFreeItemPKey.
     */
    public static final B3MessageGetRequest getFreeItemReq = new B3MessageGetRequest(DtaFreeItemPKey.class);
    public static final B3MessageGetResponse getFreeItemResp = new B3MessageGetResponse(DtaFreeItemData.class);
    public static final B3MessagePutRequest putFreeItemReq = new B3MessagePutRequest(DtaFreeItemPKey.class, DtaFreeItemData.class);
    public static final B3MessagePutResponse putFreeItemResp = new B3MessagePutResponse(DtaFreeItemData.class);
    public static final B3MessageQryRequest qryFreeItemReq = new B3MessageQryRequest(DtaUTypePKey.class);
    public static final B3MessageQryResponse qryFreeItemResp = new B3MessageQryResponse(DtaFreeItem.class, 1000);
    public static final B3MessageQryRequest qryFreeItemReqS = new B3MessageQryRequest(DtaFreeItemPKey.class);

    /**
     * DtaHType set, listed per DtaMandantPKey; the DtaUType query below takes a DtaHTypePKey as
     * parent.
     */
    public static final B3MessageGetRequest getHTypeReq = new B3MessageGetRequest(DtaHTypePKey.class);
    public static final B3MessageGetResponse getHTypeResp = new B3MessageGetResponse(DtaHTypeData.class);
    public static final B3MessagePutRequest putHTypeReq = new B3MessagePutRequest(DtaHTypePKey.class, DtaHTypeData.class);
    public static final B3MessagePutResponse putHTypeResp = new B3MessagePutResponse(DtaHTypeData.class);
    public static final B3MessageQryRequest qryHTypeReq = new B3MessageQryRequest(DtaMandantPKey.class);
    public static final B3MessageQryResponse qryHTypeResp = new B3MessageQryResponse(DtaHType.class, 1000);

    /**
     * DtaUType set. Its primary key class also drives qryInvNumReq, qryFreeItemReq and qryMusReq.
     */
    public static final B3MessageGetRequest getUTypeReq = new B3MessageGetRequest(DtaUTypePKey.class);
    public static final B3MessageGetResponse getUTypeResp = new B3MessageGetResponse(DtaUTypeData.class);
    public static final B3MessagePutRequest putUTypeReq = new B3MessagePutRequest(DtaUTypePKey.class, DtaUTypeData.class);
    public static final B3MessagePutResponse putUTypeResp = new B3MessagePutResponse(DtaUTypeData.class);
    public static final B3MessageQryRequest qryUTypeReq = new B3MessageQryRequest(DtaHTypePKey.class);
    public static final B3MessageQryResponse qryUTypeResp = new B3MessageQryResponse(DtaUType.class, 1000);

    /**
     * DtaMengenEinheit set, listed per DtaMandantPKey; get and put both answer with the Data
     * class.
     */
    public static final B3MessageGetRequest getMenReq = new B3MessageGetRequest(DtaMengenEinheitPKey.class);
    public static final B3MessageGetResponse getMenResp = new B3MessageGetResponse(DtaMengenEinheitData.class);
    public static final B3MessagePutRequest putMenReq = new B3MessagePutRequest(DtaMengenEinheitPKey.class, DtaMengenEinheitData.class);
    public static final B3MessagePutResponse putMenResp = new B3MessagePutResponse(DtaMengenEinheitData.class);
    public static final B3MessageQryRequest qryMenReq = new B3MessageQryRequest(DtaMandantPKey.class);
    public static final B3MessageQryResponse qryMenResp = new B3MessageQryResponse(DtaMengenEinheit.class, 1000);

    /**
     * DtaRubrik has put and query templates only, both scoped by DtaMandantPKey for the query.
     */
    public static final B3MessagePutRequest putRbkReq = new B3MessagePutRequest(DtaRubrikPKey.class, DtaRubrikData.class);
    public static final B3MessagePutResponse putRbkResp = new B3MessagePutResponse(DtaRubrikData.class);
    public static final B3MessageQryRequest qryRbkReq = new B3MessageQryRequest(DtaMandantPKey.class);
    public static final B3MessageQryResponse qryRbkResp = new B3MessageQryResponse(DtaRubrik.class, 1000);

    /**
     * DtaTabellen is queried by its own primary key class rather than a parent key, and put
     * answers with a full DtaTabellen.
     */
    public static final B3MessageQryRequest qryTabReq = new B3MessageQryRequest(DtaTabellenPKey.class);
    public static final B3MessageQryResponse qryTabResp = new B3MessageQryResponse(DtaTabellen.class, 1000);
    public static final B3MessagePutRequest putTabReq = new B3MessagePutRequest(DtaTabellenPKey.class, DtaTabellenData.class);
    public static final B3MessagePutResponse putTabResp = new B3MessagePutResponse(DtaTabellen.class);

    /**
     * DtaUser set. get and put both return the whole DtaUser, and the query uses DtaUserSKey01.
     */
    public static final B3MessageGetRequest getUsrReq = new B3MessageGetRequest(DtaUserPKey.class);
    public static final B3MessageGetResponse getUsrResp = new B3MessageGetResponse(DtaUser.class);
    public static final B3MessagePutRequest putUsrReq = new B3MessagePutRequest(DtaUserPKey.class, DtaUserData.class);
    public static final B3MessagePutResponse putUsrResp = new B3MessagePutResponse(DtaUser.class);
    public static final B3MessageQryRequest qryUsrReq = new B3MessageQryRequest(DtaUserSKey01.class);
    public static final B3MessageQryResponse qryUsrResp = new B3MessageQryResponse(DtaUser.class, 1000);

    /**
     * Login lookup keyed by DtaUserSKey02; it returns a DtaUser, the same class as getUsrResp.
     */
    public static final B3MessageGetRequest getLoginReq = new B3MessageGetRequest(DtaUserSKey02.class);
    public static final B3MessageGetResponse getLoginResp = new B3MessageGetResponse(DtaUser.class);

    /**
     * The request carries a DtaLoginCode and the response wraps it in a DtaLoginCodeContainer.
     */
    public static final B3MessageGetRequest getLoginInvReq = new B3MessageGetRequest(DtaLoginCode.class);
    public static final B3MessageGetResponse getLoginInvResp = new B3MessageGetResponse(DtaLoginCodeContainer.class);

    /**
     * DtaMandant set. The list query uses DtaMandantSKey01, while qryHaushaltReq uses
     * DtaMandantSKey02.
     */
    public static final B3MessageGetRequest getManReq = new B3MessageGetRequest(DtaMandantPKey.class);
    public static final B3MessageGetResponse getManResp = new B3MessageGetResponse(DtaMandantData.class);
    public static final B3MessagePutRequest putManReq = new B3MessagePutRequest(DtaMandantPKey.class, DtaMandantData.class);
    public static final B3MessagePutResponse putManResp = new B3MessagePutResponse(DtaMandantData.class);
    public static final B3MessageQryRequest qryManReq = new B3MessageQryRequest(DtaMandantSKey01.class);
    public static final B3MessageQryResponse qryManResp = new B3MessageQryResponse(DtaMandant.class, 1000);
    public static final B3MessageQryRequest qryHaushaltReq = new B3MessageQryRequest(DtaMandantSKey02.class);
    // Mandant kopieren; Antwort als DtaThreadStepData
    public static final B3MessagePutRequest cpyManReq = new B3MessagePutRequest(DtaCopyMandant.class, B3DataGroupItem.class);
    /**
     * Response whose payload is DtaThreadStepData, built with the same put-response constructor as
     * the others.
     */
    public static final B3MessagePutResponse putThreadStepResp = new B3MessagePutResponse(DtaThreadStepData.class);

    /**
     * Query built on DtaUTypePKey.
     */
    public static final B3MessageQryRequest qryMusReq = new B3MessageQryRequest(DtaUTypePKey.class);

    // H I S T O R Y

    public static final B3MessageQryRequest qryHisReq = new B3MessageQryRequest(DtaHisSKey01.class);
    /**
     * DtaHis query by DtaHisSKey01 with DtaHis rows; put stores DtaHisData under DtaHisPKey.
     */
    public static final B3MessageQryResponse qryHisResp = new B3MessageQryResponse(DtaHis.class, 1000);
    public static final B3MessagePutRequest putHisReq = new B3MessagePutRequest(DtaHisPKey.class, DtaHisData.class);
    public static final B3MessagePutResponse putHisResp = new B3MessagePutResponse(DtaHisData.class);

    /**
     * Two detail queries. One is built on DtaHisSKey01, the same key class as qryHisReq. The other
     * is built on the parent DtaHisPKey. DtaHisDetail rows are returned in qryHisDetailResp.
     */
    public static final B3MessageQryRequest qryHisDetailWhereReq = new B3MessageQryRequest(DtaHisSKey01.class);
    public static final B3MessageQryRequest qryHisDetailReq = new B3MessageQryRequest(DtaHisPKey.class);
    public static final B3MessageQryResponse qryHisDetailResp = new B3MessageQryResponse(DtaHisDetail.class, 1000);
    public static final B3MessagePutRequest putHisDetailReq = new B3MessagePutRequest(DtaHisDetailPKey.class, DtaHisDetailData.class);
    public static final B3MessagePutResponse putHisDetailResp = new B3MessagePutResponse(DtaHisDetailData.class);

    // Organisations-Einheit 
    public static final B3MessageGetRequest getOrgReq = new B3MessageGetRequest(DtaOrgEinheitPKey.class);
    /**
     * Completes the get pair for DtaOrgEinheitPKey; the put and the per-DtaMandantPKey query
     * follow.
     */
    public static final B3MessageGetResponse getOrgResp = new B3MessageGetResponse(DtaOrgEinheitData.class);
    public static final B3MessagePutRequest putOrgReq = new B3MessagePutRequest(DtaOrgEinheitPKey.class, DtaOrgEinheitData.class);
    public static final B3MessagePutResponse putOrgResp = new B3MessagePutResponse(DtaOrgEinheitData.class);
    public static final B3MessageQryRequest qryOrgReq = new B3MessageQryRequest(DtaMandantPKey.class);
    public static final B3MessageQryResponse qryOrgResp = new B3MessageQryResponse(DtaOrgEinheit.class, 1000);

    // Etikett-Typ ------------------------- 
    public static final B3MessagePutRequest putEttReq = new B3MessagePutRequest(DtaEtiTypPKey.class, DtaEtiTypData.class);
    /**
     * Put response for DtaEtiTypData; DtaEtiTyp rows are listed per DtaMandantPKey.
     */
    public static final B3MessagePutResponse putEttResp = new B3MessagePutResponse(DtaEtiTypData.class);
    public static final B3MessageQryRequest qryEttReq = new B3MessageQryRequest(DtaMandantPKey.class);
    public static final B3MessageQryResponse qryEttResp = new B3MessageQryResponse(DtaEtiTyp.class, 1000);

    // Etikett-Entwurf -------------------------
    public static final B3MessagePutRequest putEtlReq = new B3MessagePutRequest(DtaEtiLayPKey.class, DtaEtiLayData.class);
    /**
     * DtaEtiLay rows are listed per DtaEtiTypPKey. Put answers with a full DtaEtiLay, unlike
     * putEttResp and putEtpResp, which answer with Data classes.
     */
    public static final B3MessagePutResponse putEtlResp = new B3MessagePutResponse(DtaEtiLay.class);
    public static final B3MessageQryRequest qryEtlReq = new B3MessageQryRequest(DtaEtiTypPKey.class);
    public static final B3MessageQryResponse qryEtlResp = new B3MessageQryResponse(DtaEtiLay.class, 1000);

    // Etikett-Entwurf->Position 
    public static final B3MessagePutRequest putEtpReq = new B3MessagePutRequest(DtaEtiPosPKey.class, DtaEtiPosData.class);
    /**
     * DtaEtiPos rows are listed per DtaEtiLayPKey, one level below DtaEtiLay.
     */
    public static final B3MessagePutResponse putEtpResp = new B3MessagePutResponse(DtaEtiPosData.class);
    public static final B3MessageQryRequest qryEtpReq = new B3MessageQryRequest(DtaEtiLayPKey.class);
    public static final B3MessageQryResponse qryEtpResp = new B3MessageQryResponse(DtaEtiPos.class, 1000);

    // Bereich 
    public static final B3MessageGetRequest getBereichReq = new B3MessageGetRequest(DtaBereichPKey.class);
    /**
     * DtaBereich set, listed per DtaOrgEinheitPKey.
     */
    public static final B3MessageGetResponse getBereichResp = new B3MessageGetResponse(DtaBereichData.class);
    public static final B3MessagePutRequest putBereichReq = new B3MessagePutRequest(DtaBereichPKey.class, DtaBereichData.class);
    public static final B3MessagePutResponse putBereichResp = new B3MessagePutResponse(DtaBereichData.class);
    public static final B3MessageQryRequest qryBereichReq = new B3MessageQryRequest(DtaOrgEinheitPKey.class);
    public static final B3MessageQryResponse qryBereichResp = new B3MessageQryResponse(DtaBereich.class, 1000);

    // Layout-Zuordnung 
    public static final B3MessageGetRequest getLayoutDefReq = new B3MessageGetRequest(DtaLayoutDefPKey.class);
    /**
     * DtaLayoutDef set. Put answers with the full DtaLayoutDef, and the query is per
     * DtaMandantPKey.
     */
    public static final B3MessageGetResponse getLayoutDefResp = new B3MessageGetResponse(DtaLayoutDefData.class);
    public static final B3MessagePutRequest putLayoutDefReq = new B3MessagePutRequest(DtaLayoutDefPKey.class, DtaLayoutDefData.class);
    public static final B3MessagePutResponse putLayoutDefResp = new B3MessagePutResponse(DtaLayoutDef.class);
    public static final B3MessageQryRequest qryLayoutDefReq = new B3MessageQryRequest(DtaMandantPKey.class);
    public static final B3MessageQryResponse qryLayoutDefResp = new B3MessageQryResponse(DtaLayoutDef.class, 1000);

    // Connection 
    public static final B3MessageGetRequest getConnectionReq = new B3MessageGetRequest(DtaConnectionPKey.class);
    /**
     * DtaConnection set, queried by DtaConnectionSKey01.
     */
    public static final B3MessageGetResponse getConnectionResp = new B3MessageGetResponse(DtaConnectionData.class);
    public static final B3MessagePutRequest putConnectionReq = new B3MessagePutRequest(DtaConnectionPKey.class, DtaConnectionData.class);
    public static final B3MessagePutResponse putConnectionResp = new B3MessagePutResponse(DtaConnectionData.class);
    public static final B3MessageQryRequest qryConnectionReq = new B3MessageQryRequest(DtaConnectionSKey01.class);
    public static final B3MessageQryResponse qryConnectionResp = new B3MessageQryResponse(DtaConnection.class, 1000);

    // Permissions
    public static final B3MessageGetRequest getPermReq = new B3MessageGetRequest(DtaPermPKey.class);
    /**
     * DtaPerm set. putPermReq passes 1000 as third argument, the largest value among the put
     * templates, and the query lists DtaPerm rows per DtaUserPKey.
     */
    public static final B3MessageGetResponse getPermResp = new B3MessageGetResponse(DtaPermData.class);
    public static final B3MessagePutRequest putPermReq = new B3MessagePutRequest(DtaPermPKey.class, DtaPermData.class, 1000);
    public static final B3MessagePutResponse putPermResp = new B3MessagePutResponse(DtaPermData.class);
    public static final B3MessageQryRequest qryPermReq = new B3MessageQryRequest(DtaUserPKey.class);
    public static final B3MessageQryResponse qryPermResp = new B3MessageQryResponse(DtaPerm.class, 1000);

    /**
     * DtaAnlTab set, listed per DtaMandantPKey.
     */
    public static final B3MessageGetRequest getAnlTabReq = new B3MessageGetRequest(DtaAnlTabPKey.class);
    public static final B3MessageGetResponse getAnlTabResp = new B3MessageGetResponse(DtaAnlTabData.class);
    public static final B3MessagePutRequest putAnlTabReq = new B3MessagePutRequest(DtaAnlTabPKey.class, DtaAnlTabData.class);
    public static final B3MessagePutResponse putAnlTabResp = new B3MessagePutResponse(DtaAnlTabData.class);
    public static final B3MessageQryRequest qryAnlTabReq = new B3MessageQryRequest(DtaMandantPKey.class);
    public static final B3MessageQryResponse qryAnlTabResp = new B3MessageQryResponse(DtaAnlTab.class, 1000);

    /**
     * DtaAnlTabField set. Fields are listed per parent DtaAnlTabPKey, and put answers with a full
     * DtaAnlTabField.
     */
    public static final B3MessageGetRequest getAnlTabFieldsReq = new B3MessageGetRequest(DtaAnlTabFieldPKey.class);
    public static final B3MessageGetResponse getAnlTabFieldsResp = new B3MessageGetResponse(DtaAnlTabFieldData.class);
    public static final B3MessagePutRequest putAnlTabFieldsReq = new B3MessagePutRequest(DtaAnlTabFieldPKey.class, DtaAnlTabFieldData.class);
    public static final B3MessagePutResponse putAnlTabFieldsResp = new B3MessagePutResponse(DtaAnlTabField.class);
    public static final B3MessageQryRequest qryAnlTabFieldsReq = new B3MessageQryRequest(DtaAnlTabPKey.class);
    public static final B3MessageQryResponse qryAnlTabFieldsResp = new B3MessageQryResponse(DtaAnlTabField.class, 1000);

    /**
     * Key is a DtaMandantPKey; both the data and the response carry DtaCountData.
     */
    public static final B3MessagePutRequest putDeleteReq = new B3MessagePutRequest(DtaMandantPKey.class, DtaCountData.class);
    public static final B3MessagePutResponse putDeleteResp = new B3MessagePutResponse(DtaCountData.class);

    /**
     * Generic messages built on DtaReqContainer, with B3DataGroupItem as the data and row class.
     * qryAnlResp passes 40 as second argument, the smallest value here apart from the count
     * response's 1.
     */
    public static final B3MessageQryRequest qryAnlReq = new B3MessageQryRequest(DtaReqContainer.class);
    public static final B3MessageQryResponse qryAnlResp = new B3MessageQryResponse(B3DataGroupItem.class, 40);
    /**
     * Combo box rows selected by DtaComboBoxSKey.
     */
    public static final B3MessageQryRequest qryAnlComboReq = new B3MessageQryRequest(DtaComboBoxSKey.class);
    public static final B3MessageQryResponse qryAnlComboResp = new B3MessageQryResponse(DtaComboBox.class, 1000);
    public static final B3MessageGetRequest getAnlReq = new B3MessageGetRequest(DtaReqContainer.class);
    public static final B3MessageGetResponse getAnlResp = new B3MessageGetResponse(B3DataGroupItem.class);
    public static final B3MessagePutRequest putAnlReq = new B3MessagePutRequest(DtaReqContainer.class, B3DataGroupItem.class);
    public static final B3MessagePutResponse putAnlResp = new B3MessagePutResponse(B3DataGroupItem.class);

    /**
     * Request and response are both built on DtaServerMetaData.
     */
    public static final B3MessageGetRequest getMetaReq = new B3MessageGetRequest(DtaServerMetaData.class);
    public static final B3MessageGetResponse getMetaResp = new B3MessageGetResponse(DtaServerMetaData.class);

    /**
     * Support package messages. The get pair uses DtaSupportPackage in both directions. The upload
     * put sends DtaSupportFileData under a DtaSupportPackage key and answers with B3DataGroupItem.
     * The query is built on DtaSupportPackageRequest.
     */
    public static final B3MessageGetRequest getSupportPackageReq = new B3MessageGetRequest(DtaSupportPackage.class);
    public static final B3MessageGetResponse getSupportPackageResp = new B3MessageGetResponse(DtaSupportPackage.class);
    public static final B3MessagePutResponse putSupportPackageResp = new B3MessagePutResponse(DtaSupportPackage.class);
    public static final B3MessagePutRequest putSupportPackageUploadReq = new B3MessagePutRequest(DtaSupportPackage.class, DtaSupportFileData.class);
    public static final B3MessagePutResponse putSupportPackageUploadResp = new B3MessagePutResponse(B3DataGroupItem.class);
    public static final B3MessageQryRequest qrySupportPackagesReq = new B3MessageQryRequest(DtaSupportPackageRequest.class);
    public static final B3MessageQryResponse qrySupportPackagesResp = new B3MessageQryResponse(DtaSupportPackage.class, 1000);

    /**
     * The put request is keyed by a full DtaBewegungen record, not a PKey, and answers with
     * DtaBewegungenPutResponse. The query request is built on B3DataGroupItem.
     */
    public static final B3MessageGetRequest getBewKReq = new B3MessageGetRequest(DtaBewegungenPKey.class);
    public static final B3MessageGetResponse getBewKResp = new B3MessageGetResponse(DtaBewegungen.class);
    public static final B3MessagePutRequest putBewReq = new B3MessagePutRequest(DtaBewegungen.class, B3DataGroupItem.class);
    public static final B3MessagePutResponse putBewResp = new B3MessagePutResponse(DtaBewegungenPutResponse.class);
    public static final B3MessageQryRequest qryBewReq = new B3MessageQryRequest(B3DataGroupItem.class);
    public static final B3MessageQryResponse qryBewResp = new B3MessageQryResponse(B3DataGroupItem.class, 1000);
    /**
     * Shares DtaInvSKey01 as key class with qryInvReq, but its rows are B3DataGroupItem instead of
     * DtaInv.
     */
    public static final B3MessageQryRequest qryBewExpReq = new B3MessageQryRequest(DtaInvSKey01.class);
    public static final B3MessageQryResponse qryBewExpResp = new B3MessageQryResponse(B3DataGroupItem.class, 1000);

    /**
     * Here the roles are swapped compared with the upload put: DtaSupportPackage is the key class
     * and DtaMandantPKey the data class.
     */
    public static final B3MessagePutRequest putSupPackageReq = new B3MessagePutRequest(DtaSupportPackage.class, DtaMandantPKey.class);
    public static final B3MessagePutResponse putSupPackageResp = new B3MessagePutResponse(DtaSupportPackage.class);
    public static final B3MessageQryRequest qrySupPackagesReq = new B3MessageQryRequest(B3DataGroupItem.class);
    public static final B3MessageQryResponse qrySupPackagesResp = new B3MessageQryResponse(DtaSupportPackage.class, 1000);

    /**
     * Download and file messages, each built on its own request and response class.
     */
    public static final B3MessageGetRequest getDownloadSuppReq = new B3MessageGetRequest(DtaDownloadSuppRequest.class);
    public static final B3MessageGetResponse getDownloadSuppResp = new B3MessageGetResponse(DtaDownloadSuppResponse.class);
    public static final B3MessageGetRequest getFileReq = new B3MessageGetRequest(DtaFileRequest.class);
    public static final B3MessageGetResponse getFileResp = new B3MessageGetResponse(DtaFileResponse.class);

    /**
     * Keyed by DtaMandantPKey and answered with a B3DataGroupItem.
     */
    public static final B3MessageGetRequest getCacheVersionReq = new B3MessageGetRequest(DtaMandantPKey.class);
    public static final B3MessageGetResponse getCacheVersionResp = new B3MessageGetResponse(B3DataGroupItem.class);

    // j o u r n a l

    public static final B3MessageQryRequest qryJournalReq = new B3MessageQryRequest(DtaJournalSKey01.class);
    /**
     * Journal entries queried by DtaJournalSKey01; details per DtaJournalPKey follow.
     */
    public static final B3MessageQryResponse qryJournalResp = new B3MessageQryResponse(DtaJournal.class, 1000);

    /**
     * DtaJournalDetail rows listed per parent DtaJournalPKey.
     */
    public static final B3MessageQryRequest qryJournalDetailReq = new B3MessageQryRequest(DtaJournalPKey.class);
    public static final B3MessageQryResponse qryJournalDetailResp = new B3MessageQryResponse(DtaJournalDetail.class, 1000);

    /**
     * Query requests built on DtaMandantPKey and DtaInvStatistikPKey. getInvStatistikResp is a
     * B3MessageQryResponse with DtaInvStatistik rows, despite its get prefix.
     */
    public static final B3MessageQryRequest qryBulkReq = new B3MessageQryRequest(DtaMandantPKey.class);
    public static final B3MessageQryRequest qryInvStatistikReq = new B3MessageQryRequest(DtaInvStatistikPKey.class);
    public static final B3MessageQryResponse getInvStatistikResp = new B3MessageQryResponse(DtaInvStatistik.class, 1000);

    /**
     * Keyed by DtaAbiStammPKey; the response carries a B3DataGroupItem.
     */
    public static final B3MessageGetRequest getInvCheckReq = new B3MessageGetRequest(DtaAbiStammPKey.class);
    public static final B3MessageGetResponse getInvCheckResp = new B3MessageGetResponse(B3DataGroupItem.class);

    /**
     * Photo key queries, one per DtaAbiStammPKey and one per DtaMandantPKey. Rows are
     * DtaInvFotoPKey keys with 100 as second argument. get and put use dedicated request and
     * response classes.
     */
    public static final B3MessageQryRequest qryFotoAbiReq = new B3MessageQryRequest(DtaAbiStammPKey.class);
    public static final B3MessageQryRequest qryFotoReq = new B3MessageQryRequest(DtaMandantPKey.class);
    public static final B3MessageQryResponse qryFotoResp = new B3MessageQryResponse(DtaInvFotoPKey.class, 100);
    public static final B3MessageGetRequest getFotoReq = new B3MessageGetRequest(DtaInvFotoGetReq.class);
    public static final B3MessageGetResponse getFotoResp = new B3MessageGetResponse(DtaInvFotoGetResp.class);
    public static final B3MessagePutRequest putFotoReq = new B3MessagePutRequest(DtaInvFotoPKey.class, DtaInvFotoPutReq.class);
    public static final B3MessagePutResponse putFotoResp = new B3MessagePutResponse(DtaInvFotoPutResp.class);

    /**
     * Temporary photo messages. Rows are DtaZaehlListePKey keys, and the put is keyed by
     * DtaZaehlListePKey too. The get and put responses reuse DtaInvFotoGetResp and
     * DtaInvFotoPutResp from the non-temporary set.
     */
    public static final B3MessageQryRequest qryFotoTmpReq = new B3MessageQryRequest(DtaGangPKey.class);
    public static final B3MessageQryResponse qryFotoTmpResp = new B3MessageQryResponse(DtaZaehlListePKey.class, 100);
    public static final B3MessageGetRequest getFotoTmpReq = new B3MessageGetRequest(DtaInvFotoTmpGetReq.class);
    public static final B3MessageGetResponse getFotoTmpResp = new B3MessageGetResponse(DtaInvFotoGetResp.class);
    public static final B3MessagePutRequest putFotoTmpReq = new B3MessagePutRequest(DtaZaehlListePKey.class, DtaInvFotoTmpPutReq.class);
    public static final B3MessagePutResponse putFotoTmpResp = new B3MessagePutResponse(DtaInvFotoPutResp.class);

    /**
     * Builds a new query request with the same key class as the template and registers each
     * listener on it, in argument order. The key class is read from the template's sKey object at
     * runtime, so sKey must be non-null or getClass throws NullPointerException. If sKey holds a
     * subclass instance, the copy is built on that subclass. With no listeners the varargs array
     * is empty and the loop does nothing. An explicit null array makes the loop throw.
     */
    public static B3MessageQryRequest newQryReq(B3MessageQryRequest request, B3MessageListener... listeners) {
        // Only the key class is carried over; no other state of the template reaches the copy.
        B3MessageQryRequest r = new B3MessageQryRequest(request.sKey.getClass());
        for (B3MessageListener l : listeners) {
            r.addMessageListener(l);
        }
        return r;
    }

    /**
     * Builds a new query response whose row class is the runtime class of the template's row 0.
     * The row count argument is template.zeile.length, so a copy of qryInvResp is requested with
     * its array's length rather than a constant. For example, a template whose array has 100
     * entries gives a copy built with 100. false is always passed as third argument, as in
     * qryCountResp. Row 0 must hold a non-null object.
     */
    public static B3MessageQryResponse newQryResp(B3MessageQryResponse response) {
        return new B3MessageQryResponse(response.getZeile(0).getClass(), response.zeile.length, false);
    }

    /**
     * Same pattern as newQryReq, but the class comes from the template's pKey object, which must
     * be non-null. Listeners are added to the copy only.
     */
    public static B3MessageGetRequest newGetReq(B3MessageGetRequest request, B3MessageListener... listeners) {
        B3MessageGetRequest r = new B3MessageGetRequest(request.pKey.getClass());
        for (B3MessageListener l : listeners) {
            r.addMessageListener(l);
        }
        return r;
    }

    /**
     * Makes a fresh get response on the runtime class of the template's data object. That object
     * must be non-null, otherwise getClass throws NullPointerException. No listeners are involved.
     */
    public static B3MessageGetResponse newGetResp(B3MessageGetResponse response) {
        return new B3MessageGetResponse(response.data.getClass());
    }
    
    /**
     * Copies a put request's shape from its first key and data rows, plus getMaxZeilen(), then
     * sets count to 1 and attaches the listeners. Row 0 of both arrays must be non-null. The
     * four-argument constructor is called with false, a form none of the templates use. For
     * putInvReq, the copy gets DtaInvPKey and DtaInvData from row 0 and whatever getMaxZeilen()
     * reports.
     */
    public static B3MessagePutRequest newPutReq(B3MessagePutRequest request, B3MessageListener... listeners) {
        B3MessagePutRequest r = new B3MessagePutRequest(
            request.getPKeyZeile(0).getClass(),
            request.getDataZeile(0).getClass(),
            request.getMaxZeilen(),
            false
        );
        // Nothing is read from the template's count, so every copy starts with content 1
        // regardless of the template's value.
        r.count.setContent(1);
        for (B3MessageListener l : listeners) {
            r.addMessageListener(l);
        }
        return r;
    }

    /**
     * Builds a fresh put response on the runtime class of the template's data object, which must
     * be non-null.
     */
    public static B3MessagePutResponse newPutResp(B3MessagePutResponse response) {
        return new B3MessagePutResponse(response.data.getClass());
    }
}
