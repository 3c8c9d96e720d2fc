/*
 * Turns stored procedure parameter metadata, one map per parameter, into StoreProcedureDTOs in the
 * same order. Each DTO's direction comes from its RETURN value, and its type from DATA_TYPE
 * through DBType.
 */
package com.lanmeren.trinity.lib.util;

import com.lanmeren.trinity.web.model.StoreProcedureDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SPInfoHandleUtil {

    private static final String SP_IN = "IN";
    private static final String SP_OUT = "OUT";
    private static final String SP_INOUT = "INOUT";
    private static final String SP_RESULT = "RESULT";
    private static final String SP_REGOUT = "REGOUT";

    private static final String COL_NAME= "NAME";
    private static final String COL_DATA_LEN = "DATA_LEN";
    private static final String COL_TYPE_NAME = "TYPE_NAME";
    private static final String COL_RETURN = "RETURN";
    private static final String COL_DATA_TYPE = "DATA_TYPE";


    /**
     * Ordinary parameters are named arg1, arg2, ... in list order, and a RESULT row is named
     * "return" without using up a number. Example: rows IN, RESULT, OUT give arg1, return, arg2. A
     * RETURN value outside the five known ones leaves the direction flags unset but still takes
     * the next argN name.
     */
    public static List<StoreProcedureDTO> SPInfoHandle(List<Map<String, String>> spInfo) {
        List<StoreProcedureDTO> spData = new ArrayList<>();
        int count = 1; //parameters are named arg1, arg2, ...argn
        for (int i = 0; i < spInfo.size(); i++) {
            StoreProcedureDTO spDto = new StoreProcedureDTO();
            String returnType = spInfo.get(i).get(COL_RETURN);
            // A row with no DATA_TYPE key throws NullPointerException here.
            String dataType = spInfo.get(i).get(COL_DATA_TYPE).trim(); //strip surrounding blanks
            spDto.setName("arg" + count);
            spDto.setType(DBType.getTypeName(dataType));

            spDto.setDbtype(dataType);
            // INOUT is treated as input only: in is true and out is false.
            if (SP_IN.equals(returnType) || SP_INOUT.equals(returnType)) {
                spDto.setIn(true);
                spDto.setOut(false);
                spDto.setIsReturn(false);

            } else if (SP_OUT.equals(returnType) || SP_REGOUT.equals(returnType)) {
                spDto.setIn(false);
                spDto.setOut(true);
                spDto.setIsReturn(false);

            } else if (SP_RESULT.equals(returnType)) {
                // The decrement below cancels the increment at the end of the loop, so the next
                // parameter reuses this number.
                spDto.setName("return");
                count--;
                spDto.setIn(false);
                spDto.setOut(true);
                spDto.setIsReturn(true);
            }
            spDto.setTrim(false);
            spDto.setDelimiter("");
            spData.add(spDto);
            count++;
        }
        return spData;
    }
}
