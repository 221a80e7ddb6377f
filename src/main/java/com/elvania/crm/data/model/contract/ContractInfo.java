/*
 * Describes a contract record: names, numbers, customer and department references, payment terms,
 * amounts and status, all held as plain fields with accessors. It is Serializable, so whole
 * instances can be passed or stored as Java-serialized objects. Identity is defined by id: equals
 * and hashCode treat two instances with the same non-null id as the same contract, which matters
 * when instances sit in sets, serve as map keys or are looked up inside lists. The only
 * constructor takes that id.
 */
package com.elvania.crm.data.model.contract;

import java.io.Serializable;

public class ContractInfo implements Serializable {

    /**
     * Several fields look alike but are independent, e.g. customName and custName, paytype and
     * payType, payments and payment, id and contractId; each has its own accessors and setting one
     * never updates the other.
     */
    private String contract;
    private String contractno;
    private String customName;// 客户名称
    private long customerid;// 客户id
    private Long deptId;// 部门id
    private String deptName;// 部门名称
    private Long id;
    private String payments;// 付款期数
    private String paytype;// 付款方式
    private String subject;// 申请事由
    private String total;
    private String status;
    private boolean canDetail;
    private String payment;
    private String contractName;
    private Long contractId;
    /**
     * These three amounts are whole-number Longs, null until set, unlike total, which is held as a
     * String.
     */
    private Long contractAmount;
    private Long billingAmount;
    private Long backAmount;
    private String custName;
    private String payType;
    /**
     * Null until setOwnerId is called; that setter takes a primitive long, so once set the field
     * cannot be put back to null through it.
     */
    private Long ownerId;
    public void setCheckstatus(int checkstatus) {
        this.checkstatus = checkstatus;
    }

    public void setContract(String contract) {
        this.contract = contract;
    }

    public void setContractno(String contractno) {
        this.contractno = contractno;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }

    public void setCustomerid(long customerid) {
        this.customerid = customerid;
    }

    public void setDeptId(Long deptId) {
        this.deptId = deptId;
    }

    public void setDeptName(String deptName) {
        this.deptName = deptName;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setPayments(String payments) {
        this.payments = payments;
    }

    public void setPaytype(String paytype) {
        this.paytype = paytype;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    private int checkstatus;

    public int getCheckstatus() {
        return checkstatus;
    }


    /**
     * The id given here drives equals and hashCode; passing null makes the instance compare by
     * identity only.
     */
    public ContractInfo(Long id) {

        this.id = id;
    }

    public String getContract() {
        return contract;
    }

    public String getContractno() {
        return contractno;
    }

    public String getCustomName() {
        return customName;
    }

    public long getCustomerid() {
        return customerid;
    }

    public Long getDeptId() {
        return deptId;
    }

    public String getDeptName() {
        return deptName;
    }

    public Long getId() {
        return id;
    }

    public String getPayments() {
        return payments;
    }

    public String getPayment() {
        return payment;
    }
    public void setPayment(String payment) {
        this.payment = payment;
    }

    public String getPaytype() {
        return paytype;
    }

    public String getSubject() {
        return subject;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getContractName() {
        return contractName;
    }

    public void setContractName(String contractName) {
        this.contractName = contractName;
    }

    public Long getContractId() {
        return contractId;
    }

    public void setContractId(Long contractId) {
        this.contractId = contractId;
    }

    public Long getContractAmount() {
        return contractAmount;
    }

    public void setContractAmount(Long contractAmount) {
        this.contractAmount = contractAmount;
    }

    public Long getBillingAmount() {
        return billingAmount;
    }

    public void setBillingAmount(Long billingAmount) {
        this.billingAmount = billingAmount;
    }

    public Long getBackAmount() {
        return backAmount;
    }

    public void setBackAmount(Long backAmount) {
        this.backAmount = backAmount;
    }

    public String getCustName() {
        return custName;
    }

    public void setCustName(String custName) {
        this.custName = custName;
    }

    public String getPayType() {
        return payType;
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }

    /**
     * Two instances with equal non-null ids are equal, e.g. new ContractInfo(7L) equals another
     * new ContractInfo(7L) whatever their other fields. If this id is null, the argument is not a
     * ContractInfo, or the ids differ, the result falls back to Object identity, so an instance
     * with a null id equals only itself.
     */
    @Override
    public boolean equals(Object object){
        // hashCode follows the same rule, so objects equal by id land in the same hash bucket in
        // a HashMap or HashSet.
        if (object instanceof ContractInfo && object != null && id != null){
            // The other instance's getId may return null; Long.equals then returns false and
            // control drops to the identity check.
            if (id.equals(((ContractInfo)object).getId())){
                return true ;
            }
        }
        return super.equals(object);
    }

    /**
     * Uses the id's hash when present, e.g. id 7L hashes to 7, and the identity hash otherwise,
     * matching the two branches of equals.
     */
    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : super.hashCode();
    }

    public boolean isCanDetail() {
        return canDetail;
    }

    public void setCanDetail(boolean canDetail) {
        this.canDetail = canDetail;
    }

    public Long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId( long ownerId) {
        this.ownerId = ownerId;
    }
}
