/*
 * Holds the program's shared constants in one class with no methods: int message codes, server
 * base addresses with the relative path names meant to follow them, short string keys, string
 * status codes, view names and function numbers. Every member is static, so it is read as
 * ManagerDefine.NAME without an instance. Many members are not final, so any code may reassign
 * them, and every later reader sees the new value.
 */
package com.fenberel.examine.common;

public class ManagerDefine
{
	/**
	 * APP_USER_VERSION and APP_USER_TYPE both hold "1" but are separate fields, so changing one
	 * leaves the other as it is.
	 */
	public static String HEALTHY_VERSION = "h2u" ;
	
	public static String HEALTHY_PHONE_TYPE = "2" ;

	public static String APP_USER_VERSION = "1" ;

	// 一般使用者
	public static String APP_USER_TYPE = "1" ;
	
    /**
     * The FG_MSG_ codes are not final, so they are not compile-time constants and cannot be used
     * as switch case labels; they must be compared with == in if chains. The 3000 block runs from
     * 3001 to 3011 with no gaps.
     */
    public static int FG_MSG_SELF=3001;
    public static int FG_MSG_SELF2=3002;
    public static int FG_MSG_SCHE=3003;
    public static int FG_MSG_LOGOUT=3004;
    public static int FG_MSG_ACCNO=3005;
    public static int FG_MSG_REPORT=3006;
    public static int FG_MSG_REGISTER=3007;  
    public static int FG_MSG_SENDQUESTION=3008; 
    public static int FG_MSG_MESSAGELIST=3009;
    public static int FG_MSG_NEWSLIST=3010;
    public static int FG_MSG_CHECKITEMLIST=3011;
    /**
     * For most codes in this 4000 block the value is 4000 plus the A suffix in the name:
     * FG_MSG_GETKMID_A15 is 4015 and FG_MSG_LOGIN_V2_A23 is 4023. The gaps, such as 4007 and 4011
     * to 4014, come from skipped suffixes. The KM codes 4040 and 4041 do not follow this pattern.
     */
    public static int FG_MSG_LOGIN_A1=4001; 
    public static int FG_MSG_LOGOUT_A2=4002; 
    public static int FG_MSG_BIND_A3=4003; 
    public static int FG_MSG_USERPROFILE_A4=4004;
    public static int FG_MSG_PROFILE_A5=4005;
    public static int FG_MSG_USERHOSPITAL_A6=4006;  
    public static int FG_MSG_REPORTLIST_A8=4008; 
    public static int FG_MSG_REPORTINFO_A9=4009; 
    public static int FG_MSG_CHECKISLOGIN_A10=4010; 
    public static int FG_MSG_GETKMID_A15=4015; 
    public static int FG_MSG_READKMID_A16=4016;  
    public static int FG_MSG_GETWEBKEY_A18=4018;
    public static int FG_MSG_LOGIN_HOSPITAL_A19=4019;
    public static int FG_MSG_LOGOUT_PUBLIC_A20=4020;
    public static int FG_MSG_LOGIN_V2_A23=4023; 
    public static int FG_MSG_GETVERIFYCODE_A24=4024; 
    public static int FG_MSG_KM_SEARCH=4040 ;
    public static int FG_MSG_KM_CONTENT=4041 ;

    
	/**
	 * Only these two int codes are final, so unlike the others they can serve as switch case
	 * labels. Every int value in the class is distinct, so any two codes can go to one handler
	 * without clashing.
	 */
	public static final int Msg_ImageFinish = 6100 ;
	
	public static final int Msg_UploadFinish = 6200 ;

    public static int TIMEOUT_PROGRESS_DLG=10000;
    
    /**
     * 1000, 2000 and 2001 sit below the 3000 and 4000 blocks and overlap none of them.
     */
    public static int FG_MSG_FORCE_NODATA=1000;
    
    public static int FG_MSG_WIFI_OK=2000;
    public static int FG_MSG_WIFI_FAIL=2001; 
    
  /**
   * SERVER_URL ends with a slash and SERVER_URL_PHIL does not. The PATH_ names have no leading
   * slash, so appending PATH_LOGIN_API to the first gives the base followed directly by AppLogin,
   * while the second needs a separator added.
   */
  public static final String SERVER_URL = "https://service.example/h2uexamine/api/";
  
  public static final String SERVER_URL_PHIL="https://service.example/h2uexamine/api";

    /**
     * The HEALTHY__ keys below are short, case-sensitive strings, and each holds a different
     * value, so "pp" and "LPP" stay separate. If two of them shared a value, they could not be
     * told apart wherever they serve as keys.
     */
    public static final String HEALTHY_SETTING = "H2U_Examine" ;

    public static final String HEALTHY__LOGIN_ID = "LPP" ;
    public static final String HEALTHY__LOGIN_name = "LN" ;
    public static final String HEALTHY__LOGIN_birthday = "LB" ;
    public static final String HEALTHY__LOGIN_ISBIND = "LI" ;
    public static final String HEALTHY__LOGIN_PHONEID = "pp" ;  
    public static final String HEALTHY__LOGIN_sex = "Login_sex" ; 
    public static final String HEALTHY__PRIVATE_ALLOW = "PRA" ;
    public static final String HEALTHY__LOGIN_barcode = "LBE" ;
    public static final String HEALTHY__LOGIN_sogi = "Login_sogi" ;
    public static final String HEALTHY__LOGIN_CODE = "aCode" ;
 
    public static final String HEALTHY__HOSPITAL_ID = "HI" ;
    public static final String HEALTHY__HOSPITAL_NAME = "HN" ;
    public static final String HEALTHY__HOSPITAL_ADDRESS = "HAD" ;
    public static final String HEALTHY__HOSPITAL_RESERVE = "HRE" ;
    public static final String HEALTHY__HOSPITAL_SURVEY = "HS" ;
    public static final String HEALTHY__HOSPITAL_SATISFY = "HS2" ;
    public static final String HEALTHY__HOSPITAL_REPORT = "HR" ;
    public static final String HEALTHY__HOSPITAL_BARCODE = "HBEE" ;  
    public static final String HEALTHY__HOSPITAL_PROCESS = "HP" ; 
   
    
	/**
	 * These PATH_ values are relative names without an A suffix. The later group pairs with FG_MSG
	 * codes by suffix, such as PATH_BIND_API_A3 with FG_MSG_BIND_A3 at 4003.
	 */
	public static final String PATH_LOGIN_API = "AppLogin";
   
	public static final String PATH_REGISTER_API = "AppRegister";
    
	public static final String PATH_LOGOUT_API = "AppLogout";
    
	public static final String PATH_REPORT_API = "AppQueryReport";
    
	public static final String PATH_SCHELIST_API = "QueryClinicListByBarcode";
    
	public static final String PATH_ACCNO_API = "AppQueryAccno";
    
	public static final String PATH_GETCHECKLIST_API = "GetAllCheckItem";
    
	public static final String PATH_LOGIN_EX_API = "AppLoginEx"; 
	
	
    public final static String PATH_LOGIN_API_A1 = "login" ;
    public final static String PATH_LOGOUT_API_A2 = "logout" ;
    public final static String PATH_BIND_API_A3 = "Bind" ; 
    public final static String PATH_UPDATEPROFILE_API_A4 = "UpdateUser" ;
    public final static String PATH_PROFILE_API_A5 = "UserInfo" ;
    public final static String PATH_USERHOSPITAL_API_A6 = "UserHospital" ;  
    public final static String PATH_GETREPORTLIST_API_A8 = "ListReport" ; 
    public final static String PATH_GETREPORTINFO_API_A9 = "Report" ;
    public final static String PATH_ISLOGIN_API_A10 = "isLogin" ;
    /**
     * A11, A12 and A13 have no FG_MSG code with a matching A suffix.
     */
    public final static String PATH_LISTNEWS_API_A11 = "ListNews" ;
    public final static String PATH_ADDMSG_API_A13 = "AddConsult" ;
    public final static String PATH_LISTCONSULT_API_A12 = "ListConsult" ;
    public final static String PATH_GETKMID_API_A15 = "GetKmUserNowID"; 
    public final static String PATH_READKMID_API_A16 = "UpdateReadKmID"; 
    
	/**
	 * Ends with an open query parameter, so a usable link needs a tag value appended after the
	 * equals sign.
	 */
	public static final String LINK_MORNING_TAG_URL = "https://service.example/h2uexamine/public/KM.html?tag="; 
	

    /**
     * These are full page addresses rather than base-plus-path pairs. The report and schedule
     * addresses end with a slash, so a further segment can follow.
     */
    public static final String SERVER_RESERVE_URL = "https://service.example/h2uexamine_member/Order_HospitalList.aspx" ;
    public static final String SERVER_QUESTION_URL = "https://service.example/h2uexamine_member/HospitalList.aspx" ;
    public static final String SERVER_REPORT_IN = "https://service.example/h2uexamine/AppWeb/reportin/" ;
    public static final String SERVER_REPORT_MULTYIN = "https://service.example/h2uexamine/AppWeb/reportmultiin/" ;
    public static final String SERVER_SCHEDULE_URL = "https://service.example/h2uexamine/AppWeb/schedulein/" ;

    
    
    
    /**
     * Relative names for the A18 to A24 calls; each matches the FG_MSG code with the same suffix,
     * for example A19 with 4019.
     */
    public final static String PATH_GETWEBKEY_API_A18 = "GetWebKey" ; 
    public final static String PATH_LOGIN_HOSPITAL_API_A19 = "ProgressLogin" ; 
    public final static String PATH_LOGOUT_PUBLIC_API_A20 = "ProgressLogout" ;
    public final static String PATH_LOGIN_V2_API_A23 = "Login_V2" ; 
    public final static String PATH_GET_VERIFYCODE_API_A24 = "GetVerifyCode" ; 
    public static final String SERVICE_URL = "https://service.example/h2uexamine/public/H2U_Examine_Service.html" ; 
    public static final String PRIVATE_URL = "https://service.example/h2uexamine/public/privacy.html" ;
    
    public static final String HEALTHY__HOSPITAL_FUNCTION = "Hf";
    public static final String HEALTHY__HOSPITAL_ICON = "Hos_icon" ;
    public static final String HEALTHY__HOSPITAL_PUBLIC_PHONE_ID = "Hos_public_id" ; 

    
    /**
     * Status codes are strings, so a response value must be compared with equals and must match
     * exactly: "0" matches CODE_0, but "00" or an int 0 does not.
     */
    public static final String CODE_0 = "0" ;  
    public static final String CODE_1 = "1" ; 
    public static final String CODE_201 = "201" ; 
    public static final String CODE_202 = "202" ;
    public static final String CODE_203 = "203" ; 
    public static final String CODE_204 = "204" ; 
    public static final String CODE_205 = "205" ; 
    public static final String CODE_206 = "206" ; 
    public static final String CODE_207 = "207" ; 

    
    
    /**
     * Unlike the other bases, this one uses plain http and an explicit port. It ends with a slash,
     * so SERVER_KM_ACTION_SEARCH or SERVER_KM_ACTION_NEWS can be appended directly.
     */
    public static final String SERVER_KM_URL = "http://203.0.113.10:9090/km-api/v1/" ;
	public static final String SERVER_KM_ACTION_SEARCH = "search-by-tag";//search-by-tag
	public static final String SERVER_KM_ACTION_NEWS = "new";
    
    /**
     * Each view name carries the View_ prefix, and no two fields share a value.
     */
    public final static String ANALYSIS_VIEW_HRA = "View_HRAView";
    public final static String ANALYSIS_VIEW_Report= "View_ReportView";
    public final static String ANALYSIS_VIEW_Schedule= "View_ScheduleView";   
    public final static String ANALYSIS_VIEW_CheckItem= "View_CheckItemListView";  
    public final static String ANALYSIS_VIEW_Questio = "View_QuestionView";  
    public final static String ANALYSIS_VIEW_Message= "View_MessageView";  
    public final static String ANALYSIS_VIEW_Morning= "View_MorningView";  
    public final static String ANALYSIS_VIEW_News= "View_NewsView";   
    public final static String ANALYSIS_VIEW_MySCH= "View_MySCHView";   
    public final static String ANALYSIS_VIEW_Risk= "View_RiskView";   
    public final static String ANALYSIS_VIEW_Order= "View_OrderView";  
	public final static String ANALYSIS_VIEW_Setting= "View_SettingView" ;
	public final static String ANALYSIS_VIEW_HealthBank= "View_HealthBankView" ;
	public final static String ANALYSIS_VIEW_KM= "View_KMView" ;
	public final static String ANALYSIS_VIEW_Logout= "View_Logout" ;
      
    /**
     * Function numbers are the strings "1" to "13" with no gaps. Sorted as text, "10" to "13" come
     * before "2", so numeric order needs Integer.parseInt first.
     */
    public final static String Function_1_Sch = "1";
    public final static String Function_2_Checkitem = "2";
    public final static String Function_3_Report = "3";
    public final static String Function_4_Order = "4";   
    public final static String Function_5_Message = "5";
    public final static String Function_6_Question = "6";
    public final static String Function_7_Morning = "7";
    public final static String Function_8_News = "8";
    public final static String Function_9_HRA = "9";   
    public final static String Function_10_KM = "10";
    public final static String Function_11_MySch = "11";
    public final static String Function_12_HealthSave = "12";
    public final static String Function_13_PreHra = "13";
    
    /**
     * These hold the same strings as PATH_ADDMSG_API_A13, PATH_LISTCONSULT_API_A12 and
     * PATH_LISTNEWS_API_A11 but are separate fields, so editing one copy leaves the other
     * unchanged.
     */
    public final static String HEALTHY__ADDQUESTIONi = "AddConsult" ; 
    public final static String HEALTHY__MESSAGE_LIST = "ListConsult" ;  
    public final static String HEALTHY__NEWS_LIST = "ListNews" ;  
    

}
