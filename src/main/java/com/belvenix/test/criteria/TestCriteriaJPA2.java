/*
 * JPA entity mapped to the testSimpleCriteria table, with one column per basic value kind plus a
 * primary key, exposed through plain getters and setters.
 */
package com.belvenix.test.criteria;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name="testSimpleCriteria")
public class TestCriteriaJPA2 {

	/**
	 * No generation strategy is declared, so pk must be set through setPk before a new row is
	 * persisted.
	 */
	@Id
	private Long pk;
	
    private String strval;
    private Integer numval;
    private Boolean boolval;
    private String ignoretms;
    /**
     * dateval, datetimeval and timeval are all java.util.Date but map to DATE, TIMESTAMP and TIME
     * columns, so the DATE mapping drops any time part stored in dateval.
     */
    @Temporal(TemporalType.DATE)
    private Date dateval;
    @Temporal(TemporalType.TIMESTAMP)
    private Date datetimeval;
    @Temporal(TemporalType.TIME)
    private Date timeval;
	
	
	public Boolean getBoolval() {
		return boolval;
	}
	public Date getDatetimeval() {
		return datetimeval;
	}
	public Date getDateval() {
		return dateval;
	}
	public String getIgnoretms() {
		return ignoretms;
	}
	public Integer getNumval() {
		return numval;
	}
	public Long getPk() {
		return pk;
	}
	public String getStrval() {
		return strval;
	}
	public Date getTimeval() {
		return timeval;
	}
	public void setBoolval(Boolean boolval) {
		this.boolval = boolval;
	}
	public void setDatetimeval(Date datetimeval) {
		this.datetimeval = datetimeval;
	}
	public void setDateval(Date dateval) {
		this.dateval = dateval;
	}
	public void setIgnoretms(String ignoretms) {
		this.ignoretms = ignoretms;
	}
	public void setNumval(Integer numval) {
		this.numval = numval;
	}
	public void setPk(Long pk) {
		this.pk = pk;
	}
	public void setStrval(String strval) {
		this.strval = strval;
	}
	public void setTimeval(Date timeval) {
		this.timeval = timeval;
	}
	
	
	
}
