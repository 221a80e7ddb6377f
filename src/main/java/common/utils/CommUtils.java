package common.utils;

public class CommUtils {
}
