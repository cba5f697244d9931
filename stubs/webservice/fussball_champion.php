#####1987|FC Rot|SV Blau|nach Elfmeterschießen***
##1988|SV Blau|TSV Grün|nach Verlängerung***
##1989|TSV Grün|FC Rot|im Wiederholungsspiel