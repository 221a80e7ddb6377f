package common.info;

public class FilterReqParamsInfo {
}
