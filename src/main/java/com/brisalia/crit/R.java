package com.brisalia.crit;

public final class R {
    public static final class styleable {
        public static final int TopMenuFragment_backActivated = 2;
        public static final int TopMenuFragment_refreshActivated = 1;
        public static final int TopMenuFragment_settingsActivated = 3;
        public static final int TopMenuFragment_title = 0;
        public static final int[] TopMenuFragment = { 2130771968, 2130771969, 2130771970, 2130771971 };
    }

    public static final class style {
        /**
         * Base application theme.
         */
        public static final int AppBaseTheme = 2131230720;
        /**
         * Application theme.
         */
        public static final int AppTheme = 2131230721;
    }

    public static final class string {
        /**
         * Title du bouton de lancement de l'appareil photo
         */
        public static final int activity_camera_intent_title = 2131361792;
        public static final int activity_campaigns_button_agenda = 2131361793;
        public static final int activity_campaigns_button_visits = 2131361794;
        /**
         * titre pour ecran choix campagnes
         */
        public static final int activity_campaigns_title = 2131361795;
        public static final int activity_form_add_item = 2131361796;
        /**
         * message de guide pour le champ duration
         */
        public static final int activity_form_duration_tips = 2131361797;
        /**
         * entete onglet reference
         */
        public static final int activity_form_header_reference = 2131361798;
        /**
         * entete onglet titre
         */
        public static final int activity_form_header_title = 2131361799;
        /**
         * message d'explication pour le formulaire non complet
         */
        public static final int activity_form_please_complete_form = 2131361800;
        /**
         * titre de la page reponses
         */
        public static final int activity_form_results_page = 2131361801;
        /**
         * titre de l'onglet reponses
         */
        public static final int activity_form_results_title = 2131361802;
        /**
         * titre de la page de sélection de formulaire
         */
        public static final int activity_form_select_page = 2131361803;
        /**
         * message en cas d'erreur lors de l'envoi des valeurs
         */
        public static final int activity_form_sending_error = 2131361804;
        /**
         * message en cas d'erreur pour les images lors de l'envoi des valeurs
         */
        public static final int activity_form_sending_img_error = 2131361805;
        /**
         * message d'attente pour l'envoi des images
         */
        public static final int activity_form_sending_img_running = 2131361806;
        /**
         * message d'attente de reponse pour l'envoi des valeurs
         */
        public static final int activity_form_sending_running = 2131361807;
        /**
         * message d'attente depuis le dernier echec de l'envoi des valeurs
         */
        public static final int activity_form_sending_soon = 2131361808;
        /**
         * label du bouton d'envoi du formulaire
         */
        public static final int activity_form_submit_form = 2131361809;
        /**
         * label du bouton pour relancer l'envoi en cas d'erreur lors de l'envoi des valeurs ou des images
         */
        public static final int activity_form_submit_retry = 2131361810;
        /**
         * message d'erreur si echec lors de l'envoi des valeurs
         */
        public static final int activity_form_submit_retry_confirm = 2131361811;
        /**
         * message pour l'envoi reussi des valeurs
         */
        public static final int activity_form_submit_success = 2131361812;
        /**
         * message d'erreur si echec lors de l'envoi du formulaire un fois le delai d'attente depasse
         */
        public static final int activity_form_submit_toast_error = 2131361813;
        /**
         * message d'encours pour l'envoi du formulaire
         */
        public static final int activity_form_submit_toast_sending = 2131361814;
        /**
         * String utilisée pour le champ de type handdraw (signature)
         */
        public static final int activity_handdraw_cancel = 2131361815;
        public static final int activity_handdraw_save = 2131361816;
        /**
         * msg à afficher à l'utilisateur pour qu'il se connecte au serveur
         */
        public static final int activity_launcher_connect = 2131361817;
        /**
         * message d'erreur à afficher à l'utilisateur en cas d'échec de connexion
         */
        public static final int activity_launcher_error = 2131361818;
        /**
         * nom de l'application dans la barre d'action
         */
        public static final int activity_launcher_label = 2131361819;
        /**
         * sous-titre pour le lancement de l'application
         */
        public static final int activity_launcher_subtitle = 2131361820;
        /**
         * titre pour le lancement de l'application
         */
        public static final int activity_launcher_title = 2131361821;
        /**
         * message expliquant la voie à l'utilisateur s'il veut créer une nouvelle multicampagne
         */
        public static final int activity_qrcode_keep_scan = 2131361822;
        /**
         * message invitant l'utilisateur à scanner un qrcode pour créer une nouvelle multicampagne
         */
        public static final int activity_qrcode_please_scan = 2131361823;
        /**
         * mode action
         */
        public static final int activity_settings_active = 2131361824;
        /**
         * mode avancé
         */
        public static final int activity_settings_advanced = 2131361825;
        /**
         * label du bouton partager les logs
         */
        public static final int activity_settings_crit_btn_debug_share = 2131361826;
        /**
         * Label du bouton pour mise à jour de la configuration
         */
        public static final int activity_settings_crit_btn_maj_download = 2131361827;
        /**
         * label du champ debug
         */
        public static final int activity_settings_crit_label_debug = 2131361828;
        /**
         * label du champ version de configuration
         */
        public static final int activity_settings_crit_label_maj = 2131361829;
        /**
         * label du champ version
         */
        public static final int activity_settings_crit_label_version = 2131361830;
        /**
         * Titre de la section "Critères"
         */
        public static final int activity_settings_crit_title = 2131361831;
        /**
         * préfixe de la version CRiT
         */
        public static final int activity_settings_crit_version_prefix = 2131361832;
        /**
         * label du nb de campagnes en base de donnees
         */
        public static final int activity_settings_data_label_database_campaigns_nb = 2131361833;
        /**
         * Label de la taille de la base de données
         */
        public static final int activity_settings_data_label_database_size = 2131361834;
        /**
         * label du nb de visites en base de donnees
         */
        public static final int activity_settings_data_label_database_visits_nb = 2131361835;
        /**
         * Label du nombre total d'images
         */
        public static final int activity_settings_data_label_image_nb = 2131361836;
        /**
         * Label du label nb d'images en attente d'envoi
         */
        public static final int activity_settings_data_label_image_nb_pending = 2131361837;
        /**
         * Label du label nb d'images envoyées
         */
        public static final int activity_settings_data_label_image_nb_sent = 2131361838;
        /**
         * Label de l'espace utilisé par les images
         */
        public static final int activity_settings_data_label_image_size = 2131361839;
        /**
         * Label du bouton Supprimer toutes les données
         */
        public static final int activity_settings_data_reset = 2131361840;
        /**
         * message d'alerte en cas de suppression de toutes les données
         */
        public static final int activity_settings_data_reset_alert = 2131361841;
        /**
         * message d'alerte en cas d'échec de reset de la base
         */
        public static final int activity_settings_data_reset_alert_fail = 2131361842;
        /**
         * titre de la sous-section "base de données"
         */
        public static final int activity_settings_data_subtitle_database = 2131361843;
        /**
         * titre de la sous-section "images"
         */
        public static final int activity_settings_data_subtitle_images = 2131361844;
        /**
         * Titre de la section "Données"
         */
        public static final int activity_settings_data_title = 2131361845;
        /**
         * mode simulation
         */
        public static final int activity_settings_inactive = 2131361846;
        /**
         * message d'alerte en cas de demande de connexion
         */
        public static final int activity_settings_profile_connect_alert = 2131361847;
        /**
         * label du champ Prenom
         */
        public static final int activity_settings_profile_input_firstname = 2131361848;
        /**
         * label du champ Nom
         */
        public static final int activity_settings_profile_input_lastname = 2131361849;
        /**
         * label du champ Téléphone
         */
        public static final int activity_settings_profile_input_phone = 2131361850;
        /**
         * Label du bouton Connexion
         */
        public static final int activity_settings_profile_login = 2131361851;
        /**
         * Label du bouton Déconnexion
         */
        public static final int activity_settings_profile_logout = 2131361852;
        /**
         * message d'alerte demandant la confirmation de deconnexion
         */
        public static final int activity_settings_profile_logout_alert = 2131361853;
        /**
         * Titre de la section "Profil"
         */
        public static final int activity_settings_profile_title = 2131361854;
        /**
         * Titre de l'activite
         */
        public static final int activity_settings_title = 2131361855;
        /**
         * mot cle utilisé dans le champ de recherche
         */
        public static final int activity_visits_search_hint = 2131361856;
        /**
         * valeur de l'item "afficher tout"
         */
        public static final int activity_visits_status_all = 2131361857;
        /**
         * etat termine
         */
        public static final int activity_visits_status_completed = 2131361858;
        /**
         * titre de la fenetre pour le changement de statut
         */
        public static final int activity_visits_status_dialog_title = 2131361859;
        /**
         * etat debut de saisie
         */
        public static final int activity_visits_status_fill_began = 2131361860;
        /**
         * etat pret à saisir
         */
        public static final int activity_visits_status_fill_ready = 2131361861;
        /**
         * etat en cours d'envoi des images
         */
        public static final int activity_visits_status_sending_images = 2131361862;
        /**
         * etat erreur d'envoi des images
         */
        public static final int activity_visits_status_sending_images_error = 2131361863;
        /**
         * etat en cours d'envoi des valeur
         */
        public static final int activity_visits_status_sending_values = 2131361864;
        /**
         * etat erreur d'envoi des valeurs
         */
        public static final int activity_visits_status_sending_values_error = 2131361865;
        /**
         * etat envoye
         */
        public static final int activity_visits_status_sent = 2131361866;
        /**
         * Suffixe précisant que c'est le Champ Commentaire
         */
        public static final int adapter_visit_comment = 2131361867;
        /**
         * Nom de l'application.
         */
        public static final int app_name = 2131361868;
        public static final int cancel = 2131361869;
        /**
         * confirmer
         */
        public static final int confirm = 2131361870;
        public static final int distance_unit_high = 2131361871;
        /**
         * m
         */
        public static final int distance_unit_low = 2131361872;
        public static final int distance_unspecified = 2131361873;
        public static final int download_campaigns = 2131361874;
        public static final int error_bad_http_code = 2131361875;
        public static final int error_bad_uuid = 2131361876;
        public static final int error_cannot_exit = 2131361877;
        public static final int error_field_empty = 2131361878;
        public static final int error_field_maxValue = 2131361879;
        public static final int error_field_minValue = 2131361880;
        public static final int error_fields_mandatory = 2131361881;
        public static final int error_gps_disabled = 2131361882;
        public static final int error_internal = 2131361883;
        public static final int error_internet_required = 2131361884;
        public static final int error_need_login = 2131361885;
        public static final int error_restoring = 2131361886;
        /**
         * Attention !.
         */
        public static final int error_title = 2131361887;
        public static final int error_unknown_uuid = 2131361888;
        /**
         * moins de
         */
        public static final int less = 2131361889;
        public static final int loading = 2131361890;
        public static final int log_send = 2131361891;
        /**
         * selectionner une méthode d'envoi de logs
         */
        public static final int log_send_method = 2131361892;
        /**
         * plus de
         */
        public static final int more = 2131361893;
        public static final int no = 2131361894;
        /**
         * Aucun résultat
         */
        public static final int no_result = 2131361895;
        /**
         * octet
         */
        public static final int octet_unit_low = 2131361896;
        public static final int set_date = 2131361897;
        public static final int set_time = 2131361898;
        public static final int star = 2131361899;
        /**
         * Envoyer
         */
        public static final int submit = 2131361900;
        /**
         * Formulaire envoyé avec succès.
         */
        public static final int success_title = 2131361901;
        /**
         * Connexion réussie
         */
        public static final int success_user_connected = 2131361902;
        /**
         * Deconnexion de l'utilisateur
         */
        public static final int success_user_disconnected = 2131361903;
        public static final int synchronization_campaigns = 2131361904;
        public static final int yes = 2131361905;
    }

    public static final class raw {
        /**
         * Configuration parameters for {@link com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper}.
         */
        public static final int ormlite_config = 2131034112;
    }

    public static final class layout {
        /**
         * Layout permettant l'affichage des campagnes, visites et formulaires
         */
        public static final int activity_agenda = 2130903040;
        /**
         * Layout permettant l'affichage des campagnes actives et inactives
         */
        public static final int activity_campaigns = 2130903041;
        public static final int activity_form = 2130903042;
        /**
         * Layout de l'activité de signature
         */
        public static final int activity_handdraw = 2130903043;
        /**
         * Layout de connexion à l'arrivée sur l'application
         */
        public static final int activity_launcher = 2130903044;
        /**
         * Layout de l'activité de scan de qrcode
         */
        public static final int activity_qrcode = 2130903045;
        /**
         * Layout de paramétrage de l'application
         */
        public static final int activity_settings = 2130903046;
        /**
         * Layout permettant l'affichage des visites d'une campagne
         */
        public static final int activity_visits = 2130903047;
        /**
         * Layout généric d'une campagne dans une liste
         */
        public static final int adapter_campaign = 2130903048;
        /**
         * layout du header d'un formulaire
         */
        public static final int adapter_form_header = 2130903049;
        /**
         * layout d'une page de resume de formulaire
         */
        public static final int adapter_form_summary = 2130903050;
        /**
         * layout générique d'une visite dans une liste
         */
        public static final int adapter_visit = 2130903051;
        /**
         * Layout pour un champ de type checkbox
         */
        public static final int field_checkbox = 2130903052;
        /**
         * Layout pour un champ de type commentaire
         */
        public static final int field_comment = 2130903053;
        /**
         * Layout pour un champ de type date
         */
        public static final int field_date = 2130903054;
        /**
         * Layout pour un champ de type datetime
         */
        public static final int field_datetime = 2130903055;
        /**
         * Layout pour un champ de type duration
         */
        public static final int field_duration = 2130903056;
        /**
         * Layout pour un champ de type handdraw
         */
        public static final int field_handdraw = 2130903057;
        /**
         * Layout pour un champ de type integer
         */
        public static final int field_integer = 2130903058;
        public static final int field_integer_small = 2130903059;
        /**
         * Layout pour un champ de type number
         */
        public static final int field_number = 2130903060;
        /**
         * Layout pour un champ de type photo
         */
        public static final int field_photo = 2130903061;
        /**
         * Layout pour un champ de type qrcode
         */
        public static final int field_qrcode = 2130903062;
        /**
         * Layout pour un champ de type radio
         */
        public static final int field_radio = 2130903063;
        /**
         * Layout pour un champ de type select
         */
        public static final int field_select = 2130903064;
        /**
         * Layout pour un champ de type text
         */
        public static final int field_text = 2130903065;
        /**
         * Layout pour un champ de type time
         */
        public static final int field_time = 2130903066;
        /**
         * layout d'un fragment permettant l'affichage de la liste des visites d'une campagne dans l'onglet agenda
         */
        public static final int fragment_agenda_page = 2130903067;
        /**
         * layout du header d'un formulaire
         */
        public static final int fragment_form_header = 2130903068;
        /**
         * layout d'une page de formulaire
         */
        public static final int fragment_form_page = 2130903069;
        /**
         * layout d'une page de resume de formulaire
         */
        public static final int fragment_form_summary = 2130903070;
        /**
         * Layout partiel générique qui permet d'incruster un loader/spinner
         */
        public static final int fragment_loader = 2130903071;
        /**
         * Layout partiel générique permettant d'incruster une barre de menu personnalisée en haut de l'activité
         */
        public static final int fragment_top_menu = 2130903072;
        /**
         * Layout partiel générique permettant l'affichage des charactéristiques d'un champ dans le haut d'un formulaire.
         */
        public static final int include_field_label = 2130903073;
        public static final int layout_datepicker = 2130903074;
        public static final int layout_datetimepicker = 2130903075;
        public static final int layout_datetimepicker_dialog = 2130903076;
        public static final int layout_durationpicker_dialog = 2130903077;
        public static final int layout_timepicker = 2130903078;
        public static final int node_conditional = 2130903079;
        public static final int node_list = 2130903080;
        public static final int node_list_wrapper = 2130903081;
        public static final int node_title = 2130903082;
    }

    public static final class id {
        public static final int CancelDialog = 2131427439;
        public static final int ControlButtons = 2131427437;
        public static final int DatePicker = 2131427430;
        public static final int DateTimeDialog = 2131427436;
        public static final int DateTimePicker = 2131427431;
        public static final int DateTimePickerVS = 2131427435;
        public static final int DurationDialog = 2131427440;
        /**
         * Picker for hour setting
         */
        public static final int HourPicker = 2131427442;
        /**
         * Picker for minute setting
         */
        public static final int MinutePicker = 2131427443;
        /**
         * Invisible layout that holds the pickers
         */
        public static final int PickerLayout = 2131427441;
        public static final int SetDateTime = 2131427438;
        public static final int SwitchToDate = 2131427433;
        public static final int SwitchToTime = 2131427434;
        public static final int SetDuration = 2131427444;
        public static final int TimePicker = 2131427445;
        public static final int ViewSwitchButtons = 2131427432;
        public static final int activity_agenda_button_next = 2131427410;
        /**
         * action agenda
         */
        public static final int activity_agenda_button_previous = 2131427409;
        public static final int activity_agenda_date = 2131427408;
        /**
         * voir uniquement les campagnes avec des visites pour la date
         */
        public static final int activity_agenda_list = 2131427411;
        /**
         * No_Result de l'agenda en fonction de la date
         */
        public static final int activity_agenda_no_result = 2131427330;
        public static final int activity_agenda_pager = 2131427329;
        /**
         * Listing des campagnes en état Prêt à saisir
         */
        public static final int activity_campaigns_list = 2131427332;
        public static final int activity_campaigns_no_result = 2131427333;
        /**
         * Bouton permettant de relancer l'envoi des valeurs en cas d'erreur
         */
        public static final int activity_form_btn_retry = 2131427421;
        /**
         * Bouton permettant de valider le formulaire
         */
        public static final int activity_form_btn_submit = 2131427420;
        public static final int activity_form_button_next = 2131427413;
        public static final int activity_form_button_previous = 2131427415;
        /**
         * layout du header d'un formulaire
         */
        public static final int activity_form_header = 2131427336;
        public static final int activity_form_input = 2131427403;
        public static final int activity_form_input_btn = 2131427405;
        public static final int activity_form_input_btn_delete = 2131427404;
        public static final int activity_form_input_btn_less = 2131427406;
        /**
         * boutons alternatifs pour saisir une valeur compris dans la configuration min - max
         */
        public static final int activity_form_input_btn_more = 2131427407;
        /**
         * Container pour la saisie de la valeur du champ
         */
        public static final int activity_form_input_container = 2131427402;
        /**
         * Label descripteur du champ
         */
        public static final int activity_form_label = 2131427429;
        /**
         * Layout des boutons d'actions d'un formulaire
         */
        public static final int activity_form_layout_btn = 2131427335;
        /**
         * Liste arborescente contenant les champs
         */
        public static final int activity_form_list = 2131427414;
        /**
         * Noeud racine de la liste arborescente
         */
        public static final int activity_form_node_root = 2131427418;
        /**
         * Noeud racine de la liste arborescente, avec scroll
         */
        public static final int activity_form_node_root_scroll = 2131427417;
        public static final int activity_form_page_loader = 2131427416;
        /**
         * Titre de page
         */
        public static final int activity_form_page_title = 2131427412;
        /**
         * layout pour la liste des pages du formulaire
         */
        public static final int activity_form_pager = 2131427334;
        /**
         * layout des boutons de navigation entre page dans un formulaire
         */
        public static final int activity_form_pages = 2131427337;
        /**
         * Message informant l'utilisateur qu'il faut completer le formulaire
         */
        public static final int activity_form_please_complete_form = 2131427419;
        /**
         * layout du resume du formulaire
         */
        public static final int activity_form_summary = 2131427338;
        public static final int activity_launcher_btn = 2131427345;
        public static final int activity_launcher_pass = 2131427344;
        /**
         * message d'alerte en cas d'alerte de connexion
         */
        public static final int activity_settings_connect_alert = 2131427348;
        /**
         * Affichage du nombre de campagnes en base
         */
        public static final int activity_settings_crit_campaigns_count = 2131427359;
        /**
         * campagnes actives
         */
        public static final int activity_settings_crit_campaigns_count_active = 2131427360;
        /**
         * campagnes inactives
         */
        public static final int activity_settings_crit_campaigns_count_inactive = 2131427361;
        /**
         * Taille de la base de données
         */
        public static final int activity_settings_crit_db_size = 2131427358;
        /**
         * Champ debug
         */
        public static final int activity_settings_crit_debug = 2131427377;
        /**
         * Bouton de partage des logs
         */
        public static final int activity_settings_crit_debug_share = 2131427378;
        /**
         * Spécification du nombre d'images envoyée, en attente d'envoi et le nombre total
         */
        public static final int activity_settings_crit_images_count = 2131427374;
        /**
         * Spécification du nombre d'images à envoyer
         */
        public static final int activity_settings_crit_images_pending = 2131427375;
        /**
         * Spécification du nombre d'images envoyée
         */
        public static final int activity_settings_crit_images_sent = 2131427376;
        /**
         * Affichage de l'espace utilisé par l'ensemble des images en MegaOctets
         */
        public static final int activity_settings_crit_images_size = 2131427373;
        /**
         * Champ de mise à jour
         */
        public static final int activity_settings_crit_maj = 2131427356;
        /**
         * Bouton de mise à jour
         */
        public static final int activity_settings_crit_maj_download = 2131427357;
        /**
         * spinner pour le téléchargement des critères (affecté à la vue activity_settings_crit_maj )
         */
        public static final int activity_settings_crit_maj_loader = 2131427355;
        /**
         * Affichage de la version de l'application
         */
        public static final int activity_settings_crit_version = 2131427354;
        /**
         * Affichage du nombre total de visites (tous status confondus)
         */
        public static final int activity_settings_crit_visits_total_count = 2131427362;
        public static final int activity_settings_crit_visits_total_count_active = 2131427363;
        public static final int activity_settings_crit_visits_total_count_completed = 2131427367;
        public static final int activity_settings_crit_visits_total_count_fill_began = 2131427366;
        public static final int activity_settings_crit_visits_total_count_fill_ready = 2131427365;
        public static final int activity_settings_crit_visits_total_count_inactive = 2131427364;
        public static final int activity_settings_crit_visits_total_count_sending_images = 2131427370;
        public static final int activity_settings_crit_visits_total_count_sending_images_error = 2131427371;
        public static final int activity_settings_crit_visits_total_count_sending_values = 2131427368;
        public static final int activity_settings_crit_visits_total_count_sending_values_error = 2131427369;
        public static final int activity_settings_crit_visits_total_count_sent = 2131427372;
        /**
         * zone de saisie du prenom
         */
        public static final int activity_settings_firstname = 2131427350;
        /**
         * zone de saisie du nom
         */
        public static final int activity_settings_lastname = 2131427349;
        /**
         * Bouton de connexion
         */
        public static final int activity_settings_login = 2131427353;
        /**
         * Bouton de déconnexion
         */
        public static final int activity_settings_logout = 2131427352;
        /**
         * zone de saisie du téléphone
         */
        public static final int activity_settings_phone = 2131427351;
        /**
         * Bouton de réinitialisation des données
         */
        public static final int activity_settings_reset = 2131427379;
        public static final int activity_visits_list = 2131427384;
        public static final int activity_visits_no_result = 2131427385;
        /**
         * Bouton lancer la recherche
         */
        public static final int activity_visits_search_button = 2131427383;
        /**
         * Spinner du localize
         */
        public static final int activity_visits_search_localize = 2131427381;
        /**
         * Spinner du status
         */
        public static final int activity_visits_search_status = 2131427380;
        /**
         * Input de saisie de texte libre pour la recherche
         */
        public static final int activity_visits_search_text = 2131427382;
        public static final int adapter_campaign_button_agenda = 2131427388;
        public static final int adapter_campaign_button_layout = 2131427387;
        public static final int adapter_campaign_button_visits = 2131427389;
        /**
         * label de la campagne
         */
        public static final int adapter_campaign_label = 2131427386;
        public static final int adapter_form_header_key = 2131427390;
        public static final int adapter_form_header_value = 2131427391;
        /**
         * Layout contenant un recap par page sous le formulaire resultat
         */
        public static final int adapter_form_summary_mandatory_completed_fields = 2131427393;
        /**
         * Label du nom de la page dans le form summary
         */
        public static final int adapter_form_summary_page = 2131427392;
        public static final int adapter_visit_address_1 = 2131427399;
        public static final int adapter_visit_address_2 = 2131427400;
        /**
         * Le bouton commentaire
         */
        public static final int adapter_visit_button_comment = 2131427396;
        /**
         * image GPS (connecté/déconnecté)
         */
        public static final int adapter_visit_geoloc = 2131427397;
        public static final int adapter_visit_img = 2131427401;
        public static final int adapter_visit_label = 2131427398;
        /**
         * Ligne du container
         */
        public static final int adapter_visit_root = 2131427394;
        /**
         * label  et status pour les visites
         */
        public static final int adapter_visit_status_bar = 2131427395;
        public static final int cameraPreview = 2131427346;
        public static final int fragment_top_menu = 2131427328;
        public static final int fragment_loader = 2131427331;
        /**
         * bouton retour
         */
        public static final int fragment_top_menu_btn_back = 2131427425;
        /**
         * bouton refresh
         */
        public static final int fragment_top_menu_btn_refresh = 2131427426;
        /**
         * bouton settings
         */
        public static final int fragment_top_menu_btn_settings = 2131427428;
        /**
         * titre de la page courante
         */
        public static final int fragment_top_menu_title = 2131427427;
        public static final int handdraw_cancel = 2131427342;
        /**
         * Bouton de réinitialisation de la signature
         */
        public static final int handdraw_reset = 2131427340;
        public static final int handdraw_root = 2131427339;
        public static final int handdraw_save = 2131427343;
        /**
         * Bouton de taille de signature
         */
        public static final int handdraw_size = 2131427341;
        /**
         * Petite barre horizontale de progression
         */
        public static final int loader_progressbar = 2131427423;
        /**
         * Layout du loader
         */
        public static final int loader_root = 2131427422;
        /**
         * Message d'attente
         */
        public static final int loader_text = 2131427424;
        public static final int node_list_btn_add = 2131427452;
        public static final int node_list_container = 2131427451;
        public static final int node_list_item_child_wrapper = 2131427449;
        public static final int node_list_item_label = 2131427448;
        public static final int node_list_item_title = 2131427447;
        public static final int node_list_title = 2131427450;
        public static final int node_list_title_clickable = 2131427446;
        public static final int scanText = 2131427347;
    }

    public static final class drawable {
        /**
         * Couleur de fond d'une checkbox 
         */
        public static final int checkbox_bg = 2130837504;
        public static final int custom_edit_text = 2130837505;
        public static final int ic_action_about = 2130837506;
        public static final int ic_action_about_dark = 2130837507;
        public static final int ic_action_back = 2130837508;
        public static final int ic_action_barcode = 2130837509;
        public static final int ic_action_brush_big = 2130837510;
        public static final int ic_action_brush_small = 2130837511;
        /**
         * Icone bouton de lancement de l'appareil photo
         */
        public static final int ic_action_camera = 2130837512;
        public static final int ic_action_copy = 2130837513;
        public static final int ic_action_discard = 2130837514;
        public static final int ic_action_download = 2130837515;
        public static final int ic_action_edit = 2130837516;
        public static final int ic_action_event = 2130837517;
        public static final int ic_action_forward = 2130837518;
        /**
         * icone d'une version de critères à télécharger
         */
        public static final int ic_action_labels = 2130837519;
        /**
         * icone GPS localisé
         */
        public static final int ic_action_location_found = 2130837520;
        /**
         * icone GPS en recherche
         */
        public static final int ic_action_location_searching = 2130837521;
        public static final int ic_action_new = 2130837522;
        /**
         * Icone d'un nouvelle campagne à télécharger
         */
        public static final int ic_action_place = 2130837523;
        /**
         * icone pour refresh un ecran (ex. changement de la liste des campagnes à afficher)
         */
        public static final int ic_action_refresh = 2130837524;
        public static final int ic_action_remove = 2130837525;
        public static final int ic_action_save = 2130837526;
        /**
         * icone loupe pour la recherche
         */
        public static final int ic_action_search = 2130837527;
        /**
         * icone d'une campagne validée prète à envoyer au serveur
         */
        public static final int ic_action_send_now = 2130837528;
        public static final int ic_action_settings = 2130837529;
        public static final int ic_action_share = 2130837530;
        public static final int ic_action_upload = 2130837531;
        public static final int ic_action_view_as_grid = 2130837532;
        public static final int ic_action_view_as_list = 2130837533;
        public static final int ic_action_view_as_list_blue = 2130837534;
        /**
         * Icone d'erreur pour une validation incomplete d'un formulaire d'une visite
         */
        public static final int ic_action_warning = 2130837535;
        /**
         * Icone de checkbox décochée
         */
        public static final int ic_checkbox_off = 2130837536;
        /**
         * Icone de checkbox cochée
         */
        public static final int ic_checkbox_on = 2130837537;
        /**
         * Icone fermer pour un noeud de liste
         */
        public static final int ic_close_list_item = 2130837538;
        /**
         * icone de grande taille
         */
        public static final int ic_icon_large = 2130837539;
        /**
         * icone de l'application
         */
        public static final int ic_launcher = 2130837540;
        /**
         * Icone de bouton radio décoché
         */
        public static final int ic_radio_off = 2130837541;
        /**
         * Icone de bouton radio coché
         */
        public static final int ic_radio_on = 2130837542;
        /**
         * icone de petite taille
         */
        public static final int icon = 2130837543;
        /**
         * Contour noir pour un champ de saisie quelconque
         */
        public static final int input_border = 2130837544;
        /**
         * Couleur de fond d'un bouton radio
         */
        public static final int radio_bg = 2130837545;
    }

    public static final class dimen {
        /**
         * Taille des bouton 'precedent' et 'suivant'
         */
        public static final int agenda_button_width = 2131099648;
        public static final int agenda_toolbar_height = 2131099649;
        public static final int campaigns_adapter_button_text_size = 2131099650;
        public static final int campaigns_adapter_label_size = 2131099651;
        public static final int campaigns_adapter_padding = 2131099652;
        public static final int form_btn_separator = 2131099703;
        /**
         * Taille d'un bouton dans le layout layout_form_btn
         */
        public static final int form_button_width = 2131099653;
        public static final int form_field_label_size = 2131099654;
        /**
         * Bordure pour la navigation sur un formulaire
         */
        public static final int form_frame_padding = 2131099655;
        /**
         * Taille de police pour l'en tête de la page de résumé
         */
        public static final int form_header_label_text_size = 2131099656;
        /**
         * Marge intérieure globale pour un champ de formulaire
         */
        public static final int form_input_padding = 2131099657;
        /**
         * Padding pour un grand champ de saisie
         */
        public static final int form_input_padding_large = 2131099658;
        /**
         * Padding pour un petit champ de saisie
         */
        public static final int form_input_padding_small = 2131099659;
        public static final int form_node_list_separator_height = 2131099660;
        public static final int form_node_title_text_size = 2131099661;
        public static final int form_node_title_vertical_padding = 2131099662;
        /**
         * Marge haute pour le titre du formulaire
         */
        public static final int form_title_padding = 2131099663;
        public static final int form_toolbar_height = 2131099664;
        /**
         * Marge extérieure des boutons
         */
        public static final int handdraw_btn_margin = 2131099665;
        /**
         * Marge intérieure pour les boutons
         */
        public static final int handdraw_btn_padding = 2131099666;
        /**
         * Hauteur maximale de la zone de texte de la signature
         */
        public static final int handdraw_max_height = 2131099667;
        /**
         * Marge basse pour les boutons de taille de signature
         */
        public static final int handdraw_small_separator = 2131099668;
        public static final int launcher_subtitle_size = 2131099669;
        public static final int launcher_title_padding = 2131099670;
        public static final int launcher_title_padding_large = 2131099671;
        public static final int launcher_title_size = 2131099672;
        /**
         * Taille d'un loader
         */
        public static final int loader_size = 2131099673;
        public static final int no_result_text_size = 2131099674;
        public static final int settings_btn_text_size = 2131099675;
        public static final int settings_btn_text_size_big = 2131099701;
        public static final int settings_inner_loader_size = 2131099676;
        /**
         * Marge autour (intérieur) d'un champ de saisie de l'écran de paramètres
         */
        public static final int settings_input_padding = 2131099677;
        public static final int settings_input_text_size = 2131099678;
        public static final int settings_label_text_size = 2131099679;
        public static final int settings_label_width = 2131099680;
        public static final int settings_main_layout_padding = 2131099681;
        public static final int settings_separator_height = 2131099682;
        public static final int settings_title_padding = 2131099683;
        public static final int settings_title_padding_large = 2131099684;
        public static final int settings_title_padding_small = 2131099685;
        public static final int settings_title_size = 2131099686;
        public static final int top_menu_button_width = 2131099687;
        public static final int top_menu_height = 2131099688;
        public static final int top_menu_horizontal_padding = 2131099689;
        public static final int top_menu_title_size = 2131099690;
        public static final int visits_adapter_address_size = 2131099691;
        public static final int visits_adapter_button_text_size = 2131099692;
        public static final int visits_adapter_label_separator_height = 2131099693;
        public static final int visits_adapter_label_size = 2131099694;
        public static final int visits_adapter_padding = 2131099695;
        /**
         * Taille du bouton de lancement de recherche pour la liste des visites
         */
        public static final int visits_search_button_width = 2131099696;
        public static final int visits_search_height = 2131099697;
        /**
         * Marge intérieure des champs (spinner/boutons) du layout layout_visits_search
         */
        public static final int visits_search_input_padding = 2131099698;
        public static final int visits_search_input_text_size = 2131099699;
        /**
         * Taille du bouton de choix de status
         */
        public static final int visits_search_status_width = 2131099700;
        /**
         * Petite marge
         */
        public static final int visits_small_padding = 2131099702;
    }

    public static final class color {
        public static final int activity_default_background = 2131296256;
        public static final int activity_settings_background = 2131296257;
        public static final int activity_settings_login_bg = 2131296258;
        public static final int activity_settings_logout_bg = 2131296259;
        public static final int activity_settings_reset_bg = 2131296260;
        public static final int activity_settings_separator = 2131296261;
        public static final int default_blue = 2131296262;
        public static final int default_btn_bg = 2131296263;
        public static final int default_btn_search = 2131296264;
        public static final int default_gray_dark = 2131296265;
        public static final int default_gray_light = 2131296266;
        public static final int default_gray_middle = 2131296267;
        public static final int default_gray_ultradark = 2131296268;
        public static final int default_green = 2131296269;
        public static final int default_orange = 2131296270;
        public static final int default_red = 2131296271;
        public static final int default_yellow = 2131296272;
        public static final int form_bg = 2131296273;
        public static final int form_btn_bg = 2131296274;
        public static final int form_btn_text = 2131296275;
        public static final int form_inner_btn = 2131296276;
        public static final int form_label = 2131296277;
        public static final int form_list_bg = 2131296278;
        public static final int form_toolbar_bg = 2131296279;
        public static final int status_completed = 2131296280;
        public static final int status_fill_began = 2131296281;
        public static final int status_fill_ready = 2131296282;
        public static final int status_sending = 2131296283;
        public static final int status_sending_error = 2131296284;
        public static final int status_sending_img = 2131296285;
        public static final int status_sending_img_error = 2131296286;
        public static final int status_sent = 2131296287;
        public static final int toolbar_bg = 2131296288;
    }

    public static final class bool {
        public static final int is_tablet = 2131165184;
    }

    public static final class attr {
        /**
         * Indique si le bouton back est actif ou pas
         */
        public static final int backActivated = 2130771970;
        /**
         * indique si le bouton refresh est actif ou pas
         */
        public static final int refreshActivated = 2130771969;
        /**
         * Indique si le bouton Settings est actif ou pas
         */
        public static final int settingsActivated = 2130771971;
        /**
         * Titre custom de la page
         */
        public static final int title = 2130771968;
    }

    public static final class anim {
        public static final int slide_in_left = 2130968576;
        public static final int slide_in_right = 2130968577;
        public static final int slide_open = 2130968578;
        public static final int slide_out_left = 2130968579;
        public static final int slide_out_right = 2130968580;
    }
}
