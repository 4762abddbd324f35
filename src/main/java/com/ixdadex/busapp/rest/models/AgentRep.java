package com.ixdadex.busapp.rest.models;

/**
 * An agent's account: deposit, credit limit and the amount already used from them.
 */
public class AgentRep {

    public String id;
    public MoneyRep depositAmount;
    public MoneyRep creditLimit;
    public MoneyRep usedAmount;
}
