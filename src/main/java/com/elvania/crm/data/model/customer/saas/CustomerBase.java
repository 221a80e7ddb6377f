/*
 * Serializable bean for one record's form as it is received. items describes the form's fields,
 * and entity and entityNew hold two maps of string values side by side, as do product and
 * productNew for product lines. Nothing is initialized, so any map or list may be null when
 * absent. The getters hand out the stored collection itself, so edits through them change this
 * object.
 */
package com.elvania.crm.data.model.customer.saas;

import java.io.Serializable;
import com.elvania.crm.data.model.contract.ContractProductInfo;
import com.elvania.crm.data.model.customer.CustomerContact;
import com.elvania.crm.data.model.task.Tag;

import java.util.Map;
import java.util.List;

/**
 * Detail or edit view of a record (customer, contact, lead, opportunity, contract): the form's
 * items and the record's values by mapping name in entity.
 */
public class CustomerBase implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * All values are strings, so numbers, dates and ids must be parsed by the reader. A key that
     * is not present returns null from get.
     */
    private Map<String, String> entity;
    private Map<String, String> entityNew;
    private String unit;
    /**
     * aprvDocumentId is a primitive long, so an absent value reads 0 rather than null.
     */
    private long aprvDocumentId;
    private List<Tag> tags;
    private List<CustomerContact> contacts;
    private List<String> contractNames;
    private List<String> oppoNames;
    /**
     * contactDefineds, customerDefineds and fromItems hold CustomItem entries of the same type as
     * items, each in its own separate list.
     */
    private List<CustomItem> contactDefineds;
    private List<CustomItem> customerDefineds;
    private List<CustomItem> fromItems;
    /**
     * product and productNew share the ContractProductInfo type, mirroring the entity and
     * entityNew pair.
     */
    private List<ContractProductInfo> product;
    private List<ContractProductInfo> productNew;

    private List<CustomItem> items;

    public List<CustomItem> getItems() {
        return items;
    }

    public void setItems(List<CustomItem> items) {
        this.items = items;
    }

    public Map<String, String> getEntity() {
        return entity;
    }

    public void setEntity(Map<String, String> entity) {
        this.entity = entity;
    }

    public Map<String, String> getEntityNew() {
        return entityNew;
    }

    public void setEntityNew(Map<String, String> entityNew) {
        this.entityNew = entityNew;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public long getAprvDocumentId() {
        return aprvDocumentId;
    }

    public void setAprvDocumentId(long aprvDocumentId) {
        this.aprvDocumentId = aprvDocumentId;
    }

    public List<Tag> getTags() {
        return tags;
    }

    public void setTags(List<Tag> tags) {
        this.tags = tags;
    }

    public List<CustomerContact> getContacts() {
        return contacts;
    }

    public void setContacts(List<CustomerContact> contacts) {
        this.contacts = contacts;
    }

    public List<String> getContractNames() {
        return contractNames;
    }

    public void setContractNames(List<String> contractNames) {
        this.contractNames = contractNames;
    }

    public List<String> getOppoNames() {
        return oppoNames;
    }

    public void setOppoNames(List<String> oppoNames) {
        this.oppoNames = oppoNames;
    }

    public List<CustomItem> getContactDefineds() {
        return contactDefineds;
    }

    public void setContactDefineds(List<CustomItem> contactDefineds) {
        this.contactDefineds = contactDefineds;
    }

    public List<CustomItem> getCustomerDefineds() {
        return customerDefineds;
    }

    public void setCustomerDefineds(List<CustomItem> customerDefineds) {
        this.customerDefineds = customerDefineds;
    }

    public List<CustomItem> getFromItems() {
        return fromItems;
    }

    public void setFromItems(List<CustomItem> fromItems) {
        this.fromItems = fromItems;
    }

    public List<ContractProductInfo> getProduct() {
        return product;
    }

    public void setProduct(List<ContractProductInfo> product) {
        this.product = product;
    }

    public List<ContractProductInfo> getProductNew() {
        return productNew;
    }

    public void setProductNew(List<ContractProductInfo> productNew) {
        this.productNew = productNew;
    }
}
