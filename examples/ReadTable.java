import com.a9.cloudsearch.dynamodb.DynamoDBSerialReader;
import com.a9.cloudsearch.dynamodb.read.DynamoDBRecordReader;
import com.amazonaws.auth.BasicAWSCredentials;

/**
 * Example: prints the rows of a DynamoDB table read through DynamoDBSerialReader.
 * Usage: ReadTable region tableName [startHashKey startRangeKey [rowsToRead]], with the keys in
 * AWS_ACCESS_KEY_ID and AWS_SECRET_ACCESS_KEY.
 */
public class ReadTable {

    public static void main(String[] args) {
        String startHashKey = args.length > 2 ? args[2] : null;
        // Giving a start hash key without a start range key makes getReader throw, as the reader
        // tests show.
        String startRangeKey = args.length > 3 ? args[3] : null;
        // 0 reads the whole table; text that is not a long throws NumberFormatException.
        long rowsToRead = args.length > 4 ? Long.parseLong(args[4]) : 0;
        DynamoDBRecordReader reader = DynamoDBSerialReader.getReader(
                new BasicAWSCredentials(System.getenv("AWS_ACCESS_KEY_ID"), System.getenv("AWS_SECRET_ACCESS_KEY")),
                args[0], args[1], startHashKey, startRangeKey, 0, rowsToRead, 0);
        long rows = 0;
        while (reader.nextKeyValue()) {
            System.out.println(reader.getCurrentKey() + " " + reader.getCurrentValue().getItem());
            rows++;
        }
        System.out.println("Read " + rows + " rows.");
    }
}
