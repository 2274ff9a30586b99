/*
 * Accumulates statistics over argument value texts. update sorts each value into literal,
 * arithmetic, new-instance, call, reference and constant counts, weighted by its occurrence count.
 * addValue keeps frequent values as ArgRecord entries by comparing against totalCount, so values
 * should pass through update before addValue for the threshold to include them.
 */
package com.huawei.code.complete.bundle;

import com.huawei.code.complete.bundle.TypeUsageFeatures.ArgRecord;
import com.huawei.code.complete.bundle.TypeUsageFeatures.ArgumentsInfo;
import com.huawei.code.complete.util.BoundUtil;
import com.huawei.code.words.Utils;

import java.io.Serializable;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * 参数值信息
 */
public class ArgumentValuesInfo extends SimpleFeatures implements Serializable{
    private static final long serialVersionUID = -4337607593729051283L;
    /**
     * 调用总数
     */
    public int totalCount;
    /**
     * 字面值(字符串，数字等)
     */
    public int literalCount;
    /**
     * 数学运算
     */
    public int mathExpressionCount;
    /**
     * 新实例创建
     */
    public int newInstanceCount;
    /**
     * 不带参数的新实例创建
     */
    public int newDefaultInstanceCount;
    /**
     * 引用
     */
    public int referenceCount;
    /**
     * 函数调用
     */
    public int callCount;
    /**
     * 常量
     */
    public int constantCount;
    /**
     * 参数对应的统计数据
     */
    public ArgumentsInfo argRecords = new ArgumentsInfo();

    /**
     * The order of tests matters: a literal skips every later test except the arithmetic one, and
     * a new expression skips the call, reference and constant tests. For example a quoted "a+b"
     * counts as both a literal and math, while -1 is not a literal because its first character is
     * not a digit.
     */
    public void update(@Nonnull String value,int count){
        Objects.requireNonNull(value);
        BoundUtil.checkIndex(count);
        totalCount+=count;
        boolean isLiteral = updateLiteralCount(value, count);
        //处理数学运算
        updateMathCount(value, count);
        if(!isLiteral){
            //处理new运算符
            boolean isNew = updateNewInstance(value, count);
            if(!isNew){
                //处理函数调用
                if(value.indexOf('(') != -1){
                    // Any '(' counts as a call, so foo(x) is counted here while new Foo() never
                    // reaches this test.
                    callCount+=count;
                }
                //处理简单引用
                updateReferenceCount(value, count);
                //处理常量
                updateConstantCount(value, count);
            }
        }
    }

    /**
     * 添加出现的参数(出现次数大于总数的五分之一)
     * @param value 参数值
     * @param count 出现次数
     */
    public void addValue(@Nonnull String value,int count){
        Objects.requireNonNull(value);
        BoundUtil.checkIndex(count);
        // Integer division sets the bar. With totalCount 23 the bar is 4, so a count of 5 is kept
        // and 4 is not; with totalCount below 5 the bar is 0 and any positive count passes.
        if(count > totalCount/5){
            argRecords.add(new ArgRecord(0, value.intern(), count));
        }
    }

    /**
     * A value counts as a constant when Utils.isAllUpperCaseLetters accepts its first character
     * and the text after the first dot, and both sides of that dot are identifiers; values without
     * a dot never count.
     */
    private void updateConstantCount(String value, int count) {
        if(value.length()>0) {
            String firstChar = Character.toString(value.charAt(0));
            if(Utils.isAllUpperCaseLetters(firstChar)) {
                int dotIndex = value.indexOf('.');
                if (dotIndex != -1) {
                    String substring = value.substring(dotIndex + 1);
                    if (Utils.isAllUpperCaseLetters(substring) && isIdent(substring) && isIdent(value.substring(0, dotIndex))) {
                        constantCount += count;
                    }
                }
            }
        }
    }

    private void updateReferenceCount(String value, int count) {
        //处理简单引用
        boolean isIdent = isIdent(value);
        if(isIdent){
            referenceCount+=count;
        }
    }

    /**
     * 判断是否为标识符
     */
    private boolean isIdent(String value) {
        // The result starts as true, so the empty string counts as an identifier and update adds
        // an empty value to referenceCount.
        boolean isIdent = true;
        for(int i=0;i<value.length();i++){
            char c = value.charAt(i);
            if(i==0){
                isIdent = Character.isJavaIdentifierStart(c);
            }else{
                isIdent = Character.isJavaIdentifierPart(c);
            }
            if(!isIdent){
                break;
            }
        }
        return isIdent;
    }

    /**
     * Only the "new " prefix with a space is recognised. The "()" test is a substring match
     * anywhere in the text, so new Foo() adds to both counts.
     */
    private boolean updateNewInstance(String value, int count) {
        if(value.startsWith("new ")){
            newInstanceCount+=count;
            if(value.contains("()")){
                newDefaultInstanceCount+=count;
            }
            return true;
        }
        return false;
    }

    private void updateMathCount(String value, int count) {
        // These are plain substring tests, so an operator inside a string literal also counts.
        if(value.contains("+")||value.contains("*")||value.contains("/")||
                value.contains("&")||value.contains("|")){
            mathExpressionCount+=count;
        }
    }

    private boolean updateLiteralCount(String value, int count) {
        if(value.equals("true")||value.equals("false")){
            literalCount+=count;
            return true;
        }else if(value.equals("null")){
            literalCount+=count;
            return true;
        }else if(value.endsWith(".class")){
            literalCount+=count;
            return true;
        }else if(value.indexOf('"') == 0){
            literalCount+=count;
            return true;
        }else if(value.indexOf('\'') == 0){
            literalCount+=count;
            return true;
        }
        // A leading digit covers numeric literals such as 42 or 0x1F; an empty value skips this
        // test and returns false.
        if(value.length()>0){
            char c = value.charAt(0);
            if(Character.isDigit(c)){
                literalCount+=count;
                return true;
            }
        }
        return false;
    }
}
