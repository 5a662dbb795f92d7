/*
 * Plain mutable data holder for a marker's extra data: a tag and a type string plus a nested
 * business record. That record can in turn carry a pile property with distance, angle and count
 * distance. Every field is private with a matching getter and setter and no checks, so any value,
 * null included, is stored as given. Nesting uses static inner classes, so each level can be
 * created on its own and linked through the setters.
 */
package com.garvalio.fm.plugins.gdmapview;

public class ExtendDataBean {

    /**
     * Null until setBusinessData is called; nothing here creates it.
     */
    private BusinessDataBean businessData;
    /**
     * Free-form text; no format is checked.
     */
    private String tag;
    /**
     * Separate from BusinessDataBean.type; the two are set and read independently.
     */
    private String type;

    public BusinessDataBean getBusinessData() {
        return businessData;
    }

    public String getTag() {
        return tag;
    }

    public String getType() {
        return type;
    }

    public void setBusinessData(BusinessDataBean businessData) {
        this.businessData = businessData;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * The business record itself. Every value is kept as a String, even numbers such as
     * coordinates or times, so callers must parse them and handle empty or malformed text
     * themselves.
     */
    public static class BusinessDataBean {

        /**
         * id and guid are independent strings; nothing here ties one to the other or checks
         * uniqueness.
         */
        private String id;
        private String guid;
        /**
         * Accessor names keep the snake_case field names, e.g. getApp_id for app_id, so the
         * JavaBean property names derived from them match the fields exactly.
         */
        private String app_id;
        private String name;
        private String project_id;
        /**
         * Latitude, longitude and altitude are text; no range or format is enforced.
         */
        private String latitude;
        private String longitude;
        private String altitude;
        private String remark;
        private String attach_id;
        private String version;
        private String deleted_flag;
        private String create_user;
        /**
         * Creation and update times are strings in whatever format they arrive in; no parsing or
         * ordering is done.
         */
        private String create_time;
        private String update_user;
        private String update_time;
        private String sys_id;
        private String ins_id;
        /**
         * ineffectiveTime is camelCase, unlike its neighbours, so its property name stays
         * ineffectiveTime.
         */
        private String ineffectiveTime;
        /**
         * extendata is a plain string; any structure inside it is not parsed by this class.
         */
        private String extendata;
        private String type;
        /**
         * The only non-String field in this class; it is null unless set, so callers of
         * getPile_property() must check before reading distances.
         */
        private PilePropertyBean pile_property;

        public String getId() {
            return id;
        }

        public String getGuid() {
            return guid;
        }

        public String getApp_id() {
            return app_id;
        }

        public String getName() {
            return name;
        }

        public String getProject_id() {
            return project_id;
        }

        public String getLatitude() {
            return latitude;
        }

        public String getLongitude() {
            return longitude;
        }

        public String getAltitude() {
            return altitude;
        }

        public String getRemark() {
            return remark;
        }

        public String getAttach_id() {
            return attach_id;
        }

        public String getVersion() {
            return version;
        }

        public String getDeleted_flag() {
            return deleted_flag;
        }

        public String getCreate_user() {
            return create_user;
        }

        public String getCreate_time() {
            return create_time;
        }

        public String getUpdate_user() {
            return update_user;
        }

        public String getUpdate_time() {
            return update_time;
        }

        public String getSys_id() {
            return sys_id;
        }

        public String getIns_id() {
            return ins_id;
        }

        public String getIneffectiveTime() {
            return ineffectiveTime;
        }

        public String getExtendata() {
            return extendata;
        }

        public String getType() {
            return type;
        }

        public PilePropertyBean getPile_property() {
            return pile_property;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setGuid(String guid) {
            this.guid = guid;
        }

        public void setApp_id(String app_id) {
            this.app_id = app_id;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setProject_id(String project_id) {
            this.project_id = project_id;
        }

        public void setLatitude(String latitude) {
            this.latitude = latitude;
        }

        public void setLongitude(String longitude) {
            this.longitude = longitude;
        }

        public void setAltitude(String altitude) {
            this.altitude = altitude;
        }

        public void setRemark(String remark) {
            this.remark = remark;
        }

        public void setAttach_id(String attach_id) {
            this.attach_id = attach_id;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public void setDeleted_flag(String deleted_flag) {
            this.deleted_flag = deleted_flag;
        }

        public void setCreate_user(String create_user) {
            this.create_user = create_user;
        }

        public void setCreate_time(String create_time) {
            this.create_time = create_time;
        }

        public void setUpdate_user(String update_user) {
            this.update_user = update_user;
        }

        public void setUpdate_time(String update_time) {
            this.update_time = update_time;
        }

        public void setSys_id(String sys_id) {
            this.sys_id = sys_id;
        }

        public void setIns_id(String ins_id) {
            this.ins_id = ins_id;
        }

        public void setIneffectiveTime(String ineffectiveTime) {
            this.ineffectiveTime = ineffectiveTime;
        }

        public void setExtendata(String extendata) {
            this.extendata = extendata;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setPile_property(PilePropertyBean pile_property) {
            this.pile_property = pile_property;
        }

        /**
         * Wrapper holding only the pile distance, so the nesting pile_property.pileDistance is
         * represented level by level.
         */
        public static class PilePropertyBean {

            /**
             * Null until setPileDistance is called.
             */
            private PileDistanceBean pileDistance;

            public PileDistanceBean getPileDistance() {
                return pileDistance;
            }

            public void setPileDistance(PileDistanceBean pileDistance) {
                this.pileDistance = pileDistance;
            }

            /**
             * Distance, angle and count distance of a pile, all as unparsed strings with no units
             * fixed here.
             */
            public static class PileDistanceBean {

                private String distance;
                private String angle;
                private String countDistance;

                public String getDistance() {
                    return distance;
                }

                public String getAngle() {
                    return angle;
                }

                public String getCountDistance() {
                    return countDistance;
                }

                public void setDistance(String distance) {
                    this.distance = distance;
                }

                public void setAngle(String angle) {
                    this.angle = angle;
                }

                public void setCountDistance(String countDistance) {
                    this.countDistance = countDistance;
                }
            }
        }
    }
}
