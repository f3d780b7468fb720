Rem A sample for the example host: prints, loops, calls a Sub and a host sub.
Print "Hello from Basic"
For i = 1 To 3
Print "Pass", i
Next
Greet("reader")
Print "Host says: " & Sys("Shout", "done")
Sub Greet(who)
Print "Hi " & who
End Sub
