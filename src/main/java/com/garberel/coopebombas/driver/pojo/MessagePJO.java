/*
 * Holds one message for the dispatch server as a bean: a publisher fills the fields of its message
 * type through the setters, and Jackson writes the JSON through the getters. Every field is a
 * boxed type, so an unset field stays null and @JsonInclude NON_NULL drops its key; a VN message,
 * for one, carries only type, vehicle and serviceId. The tests compare whole JSON strings whose
 * keys follow the order the fields are declared in here, so moving a field changes what those
 * tests expect.
 */
package com.garberel.coopebombas.driver.pojo;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A message the driver publishes to the dispatch server. Each publisher sets only the fields of its
 * message type; the unset ones stay null and are left out of the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MessagePJO {
    /**
     * The message type code, such as VSAA, VSM, VN, VCUM or VD in the tests; each of those carries
     * a different set of the fields below.
     */
    private String type;
    private String vehicle;
    private String driverCode;
    private String imei;
    /**
     * In the call messages this carries CALL or REJECTEDCALL.
     */
    private String status;
    private String previousStatus;
    private Double speed;
    private Double heading;
    /**
     * Float, unlike speed and heading; the service-management test expects the position 4.6097,
     * -74.0817 back with exactly these digits.
     */
    private Float latitude;
    private Float longitude;
    private Long serviceId;
    private String serviceOperation;
    private String serviceStatus;
    private String requestType;
    private Integer servicePostponeTime;
    /**
     * The cancel test passes only a service id and still finds 2 here.
     */
    private Integer serviceCancelReason;
    /**
     * ACEPTADO, RECHAZADO or RECHAZADO_POR_TIEMPO in the assignment answers, each sent with
     * serviceAcceptanceType ASIGNACION.
     */
    private String serviceAssignmentAnswer;
    private String serviceAcceptanceType;
    /**
     * In the finish test Dart's recalculate flag arrives here as true, its distance 3400 as
     * valorTaximetro and its serviceAmount 12000 as valorServicio.
     */
    private Boolean taximetro;
    private Long valorTaximetro;
    private Long valorServicio;
    private String version;
    private Integer plataformaId;
    private String sistemaOperativo;

    /**
     * Jackson names each key after a getter, so renaming a getter renames the key the server
     * receives even though the field keeps its name.
     */
    public String getType() { return type; }

    public void setType(String type) { this.type = type; }

    public String getVehicle() { return vehicle; }

    public void setVehicle(String vehicle) { this.vehicle = vehicle; }

    public String getDriverCode() { return driverCode; }

    public void setDriverCode(String driverCode) { this.driverCode = driverCode; }

    public String getImei() { return imei; }

    public void setImei(String imei) { this.imei = imei; }

    public String getStatus() { return status; }

    public void setStatus(String status) { this.status = status; }

    public String getPreviousStatus() { return previousStatus; }

    public void setPreviousStatus(String previousStatus) { this.previousStatus = previousStatus; }

    public Double getSpeed() { return speed; }

    public void setSpeed(Double speed) { this.speed = speed; }

    public Double getHeading() { return heading; }

    public void setHeading(Double heading) { this.heading = heading; }

    public Float getLatitude() { return latitude; }

    public void setLatitude(Float latitude) { this.latitude = latitude; }

    public Float getLongitude() { return longitude; }

    public void setLongitude(Float longitude) { this.longitude = longitude; }

    public Long getServiceId() { return serviceId; }

    public void setServiceId(Long serviceId) { this.serviceId = serviceId; }

    public String getServiceOperation() { return serviceOperation; }

    public void setServiceOperation(String serviceOperation) { this.serviceOperation = serviceOperation; }

    public String getServiceStatus() { return serviceStatus; }

    public void setServiceStatus(String serviceStatus) { this.serviceStatus = serviceStatus; }

    public String getRequestType() { return requestType; }

    public void setRequestType(String requestType) { this.requestType = requestType; }

    public Integer getServicePostponeTime() { return servicePostponeTime; }

    public void setServicePostponeTime(Integer servicePostponeTime) { this.servicePostponeTime = servicePostponeTime; }

    public Integer getServiceCancelReason() { return serviceCancelReason; }

    public void setServiceCancelReason(Integer serviceCancelReason) { this.serviceCancelReason = serviceCancelReason; }

    public String getServiceAssignmentAnswer() { return serviceAssignmentAnswer; }

    public void setServiceAssignmentAnswer(String serviceAssignmentAnswer) { this.serviceAssignmentAnswer = serviceAssignmentAnswer; }

    public String getServiceAcceptanceType() { return serviceAcceptanceType; }

    public void setServiceAcceptanceType(String serviceAcceptanceType) { this.serviceAcceptanceType = serviceAcceptanceType; }

    public Boolean getTaximetro() { return taximetro; }

    public void setTaximetro(Boolean taximetro) { this.taximetro = taximetro; }

    public Long getValorTaximetro() { return valorTaximetro; }

    public void setValorTaximetro(Long valorTaximetro) { this.valorTaximetro = valorTaximetro; }

    public Long getValorServicio() { return valorServicio; }

    public void setValorServicio(Long valorServicio) { this.valorServicio = valorServicio; }

    public String getVersion() { return version; }

    public void setVersion(String version) { this.version = version; }

    public Integer getPlataformaId() { return plataformaId; }

    public void setPlataformaId(Integer plataformaId) { this.plataformaId = plataformaId; }

    public String getSistemaOperativo() { return sistemaOperativo; }

    public void setSistemaOperativo(String sistemaOperativo) { this.sistemaOperativo = sistemaOperativo; }
}
