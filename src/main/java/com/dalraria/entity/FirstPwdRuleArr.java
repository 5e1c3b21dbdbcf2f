/*
 * Serializable password-rule result, passed between activities as an intent extra. It holds a
 * status code, message, rule list and a confirm-password text. Serializing the list requires each
 * FirstPwdRuleDto to be serializable too.
 */
package com.dalraria.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class FirstPwdRuleArr implements Serializable {
    /**
     * -1 and the empty string mark a result that has not been filled in.
     */
    private int statusCode=-1;
    private String content="";
    private ArrayList<FirstPwdRuleDto> ruleArr = new ArrayList<>();
    private String confirmPwdSame;
    /**
     * True only when at least one rule is present. It requires ruleArr to be non-null, which holds
     * unless setRuleArr is given null.
     */
    public boolean hasNewPwdRule(){
        return ruleArr.size() > 0;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public ArrayList<FirstPwdRuleDto> getRuleArr() {
        return ruleArr;
    }

    public void setRuleArr(ArrayList<FirstPwdRuleDto> ruleArr) {
        this.ruleArr = ruleArr;
    }

    public String getConfirmPwdSame() {
        return confirmPwdSame;
    }

    public void setConfirmPwdSame(String confirmPwdSame) {
        this.confirmPwdSame = confirmPwdSame;
    }

    @Override
    public String toString() {
        return "FirstPwdRuleArr{" +
                "statusCode=" + statusCode +
                ", content='" + content + '\'' +
                ", ruleArr=" + ruleArr +
                ", confirmPwdSame='" + confirmPwdSame + '\'' +
                '}';
    }
}
